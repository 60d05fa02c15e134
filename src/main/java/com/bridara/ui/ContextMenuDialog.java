/*
 * Shows a menu resource as a list dialog. The constructor inflates the resource into a Menu, wraps
 * it in a MenuAdapter and builds an AlertDialog on that adapter. A tapped row's position is turned
 * back into its MenuItem and handed to the listener together with the stored menuInfo. The
 * listener and menuInfo are read only when a row is tapped, so they can be set at any time before
 * then.
 */
package com.bridara.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ContextMenuDialog {
    private final Menu menu;
    private final AlertDialog dialog;
    private ItemListener itemListener;
    private ContextMenu.ContextMenuInfo menuInfo;

    public ContextMenuDialog(final Context context, final int menuRes) {
        // Inflation happens before the private constructor runs, so the adapter is built over an
        // already filled menu.
        this(context, inflateMenu(context, menuRes));
    }

    private ContextMenuDialog(final Context context, final Menu menu) {
        this.menu = menu;
        final MenuAdapter adapter = new MenuAdapter(context, menu);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, a tap has no effect in this class.
                if (itemListener != null) {
                    // The dialog's position index maps directly to menu.getItem, so rows and menu
                    // items stay in the same order.
                    itemListener.onItemSelected(adapter.getMenuItem(which), menuInfo);
                }
            }
        });
        dialogBuilder.setInverseBackgroundForced(true);
        dialog = dialogBuilder.create();
    }

    private static Menu inflateMenu(final Context context, final int menuResId) {
        final Menu menu = new MenuBuilder(context);
        final MenuInflater inflater = new MenuInflater(context);
        // The menu is filled from the resource here; an invalid resource id fails during
        // construction.
        inflater.inflate(menuResId, menu);
        return menu;
    }

    public void show() {
        dialog.show();
    }

    public void setTitle(final int titleResId) {
        dialog.setTitle(titleResId);
    }

    public void setMenuInfo(final ContextMenu.ContextMenuInfo menuInfo) {
        this.menuInfo = menuInfo;
    }

    public void setItemListener(final ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setTitle(final CharSequence title) {
        this.dialog.setTitle(title);
    }

    public void setIcon(final int iconId) {
        this.dialog.setIcon(iconId);
    }

    public void removeItem(final int itemId) {
        // The adapter reads size and items from this same menu, so a removed item no longer counts
        // toward the dialog's rows.
        menu.removeItem(itemId);
    }

    public interface ItemListener {
        void onItemSelected(MenuItem item, ContextMenu.ContextMenuInfo menuInfo);
    }
}
