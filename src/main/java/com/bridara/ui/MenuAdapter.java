/*
 * Presents a Menu as list rows: the row count is the menu size, a position maps to menu.getItem
 * and a row id is the menu item's id. Each row is the platform select_dialog_item layout used as a
 * TextView, showing the item's title with its icon drawn on the left.
 */
package com.bridara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final Menu menu;

    MenuAdapter(final Context context, final Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    public MenuItem getMenuItem(int position) {
        return menu.getItem(position);
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are menu item ids, not positions.
        return getMenuItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MenuItem item = getMenuItem(position);
        // Recycled rows are reused; the tag, text and icon are set again below, so stale content
        // is replaced and a null icon clears the old one.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated without a parent. The cast below needs the layout root to be a TextView,
            // which holds for this platform layout.
            convertView = layoutInflater.inflate(
                    android.R.layout.select_dialog_item,
                    null
            );
        }
        final TextView textView = (TextView) convertView;
        textView.setTag(item);
        // The two leading spaces separate the title from the icon.
        textView.setText(String.format("  %s", item.getTitle()));
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        return textView;
    }
}
