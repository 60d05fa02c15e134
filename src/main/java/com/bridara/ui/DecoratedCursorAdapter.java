/*
 * Binds cursor columns to child views by id and adds a selection mode in which each row's checkbox
 * marks its row id. Checked ids live in a LongBooleanMap. When the inverted flag is set, the map
 * instead holds the rows that are excluded, so select-all needs no per-row entries. A select-all
 * checkbox and a "checked / total" text, both found in the hosting activity, are kept in sync
 * through setTotalCount. The context must be a ListActivity whose layout already has the
 * selection, check_all and selection_text views when the constructor runs. The activity must also
 * implement ItemClickListener for the menu button to work.
 */
package com.bridara.ui;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.bridara.crx.R;

public class DecoratedCursorAdapter extends ResourceCursorAdapter {

	private final ListActivity activity;

	/**
	 * Cursor column indexes, one per fromColumns entry in the same order, paired by position with
	 * viewIds.
	 */
	private int[] columnIndexes;
	private String fromColumns[];
	private int viewIds[];
	private boolean selectionMode;
	private final LongBooleanMap checkedSet;
	private int totalCount;
	// inverts selection logic. if true, every item is checked except the
	// ones marked true in the map
	private boolean inverted;
	private ViewBinder viewBinder;
	private final View.OnClickListener checkClickListener;
	private final View.OnClickListener menuClickListener;
	private final View.OnClickListener textClickListener;

	private Cursor cursor = null;
	/**
	 * Index into checkedSet of the last id returned by getFirstCheckedId or getNextCheckedId in
	 * non-inverted mode; -1 means no walk is in progress.
	 */
	private int currentPosition = -1;

	public DecoratedCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c);
		this.activity = ((ListActivity) context);
		this.cursor = c;
		this.viewIds = to;
		this.fromColumns = from;
		resolveColumns(fromColumns);
		selectionMode = false;
		inverted = false;
		checkedSet = new LongBooleanMap();
		activity.findViewById(R.id.selection).setVisibility(View.GONE);

		// The clicked view's parent must be the row root carrying the ViewHolder tag set in
		// getView; the tap is then passed on as an item click of the list.
		textClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = (View) v.getParent();
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				activity.getListView().performItemClick(view,
						viewHolder.position, viewHolder.itemId);
			}
		};

		menuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = (View) v.getParent();
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				// The cast fails unless the activity implements ItemClickListener.
				ItemClickListener listener = ((ItemClickListener) activity);
				listener.onItemClick(view, viewHolder.position, viewHolder.itemId);
			}
		};

		checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is attached to the check_entry box itself, so this lookup returns
				// the clicked view.
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_entry);
				View view = (View) v.getParent();
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				// In inverted mode the map records unchecked rows, so the state is negated. For
				// example, unchecking row 7 stores 7 as true and the checked count drops by one.
				if (inverted) {
					checkedSet.put(viewHolder.itemId, !checkBox.isChecked());
				} else {
					checkedSet.put(viewHolder.itemId, checkBox.isChecked());
				}
				refreshCount();
			}
		};

		((CheckBox) activity.findViewById(R.id.check_all))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final CheckBox selectAllBox = (CheckBox) activity
									.findViewById(R.id.check_all);
							selectAllBox.setSelected(false);
							// Acts as a toggle: with nothing checked every row is checked; with
							// any row checked, for example 3 of 10, all are cleared.
							if (getCheckedCount() == 0) {
								checkAll();
								selectAllBox.setChecked(true);
							} else {
								uncheckAll();
								selectAllBox.setChecked(false);

							}
							refreshCount();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	private void bindImage(ImageView view, String content) {
		try {
			// Numeric text is treated as a drawable resource id; any other text goes through
			// Uri.parse.
			view.setImageResource(Integer.parseInt(content));
		} catch (NumberFormatException nfe) {
			view.setImageURI(Uri.parse(content));
		}
	}

	private void bindText(TextView view, String content) {
		view.setText(content);
	}

	private void resolveColumns(String[] from) {
		if (cursor != null) {
			int count = from.length;

			// The array is reused when the column count is unchanged. getColumnIndexOrThrow throws
			// if a named column is missing from the cursor.
			if (columnIndexes == null || columnIndexes.length != count) {
				columnIndexes = new int[count];
			}

			for (int i = 0; i < count; i++) {
				columnIndexes[i] = cursor.getColumnIndexOrThrow(from[i]);
			}

		} else {
			columnIndexes = null;
		}
	}

	/**
	 * Returns the count of checked items
	 */
	public int getCheckedCount() {
		if (inverted) {
			// Total rows minus excluded rows; with 10 rows and 2 marked true the result is 8.
			return getCount() - checkedSet.getTrueCount();
		} else {
			return checkedSet.getTrueCount();
		}
	}

	private void checkAll() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Setting inverted with an empty map marks every row checked without storing any
				// ids.
				inverted = true;
				checkedSet.clear();
				notifyDataSetChanged();
			}
		});

	}

	public void refreshCount() {
		// Needs a non-null cursor.
		setTotalCount(cursor.getCount());
	}

	public void setTotalCount(int count) {
		this.totalCount = count;
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final CheckBox selectAllBox = (CheckBox) activity
						.findViewById(R.id.check_all);
				final TextView mSelectionText = (TextView) activity
						.findViewById(R.id.selection_text);
				int count = getCheckedCount();
				mSelectionText.setText(count + " / " + totalCount);
				// Selected marks a partial selection and checked marks all rows. With 10 rows: 0
				// leaves both false, 4 sets selected, 10 sets checked. The count > 0 test stops an
				// empty list from showing as fully checked.
				selectAllBox.setSelected(count > 0 && count < totalCount);
				selectAllBox.setChecked(count > 0 && count == totalCount);

			}
		});

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewBinder binder = viewBinder;
		final int count = viewIds.length;
		final int[] from = columnIndexes;
		final int[] to = viewIds;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				boolean bound = false;
				// The binder is tried first; only when it returns false does the default binding
				// by view type run.
				if (binder != null) {
					bound = binder.bind(v, cursor, from[i]);
				}

				if (!bound) {
					String text = cursor.getString(from[i]);
					// A null column value is shown as empty text rather than causing an error.
					if (text == null) {
						text = "";
					}

					// select binder
					if (v instanceof TextView) {
						bindText((TextView) v, text);
					} else if (v instanceof ImageView) {
						bindImage((ImageView) v, text);
					} else {
						Log.i("decor",
								v.getClass().getName()
										+ " is not a  view that can be bounds by this DecoratedCursorAdapter");
					}
				}
			}
		}
	}

	/*
	 * returns first id for the selected item or -1
	 */
	public long getFirstCheckedId() {
		if (inverted) {
			// Walks the shared cursor from its first row and returns the first _id not marked as
			// excluded; this moves the cursor's position.
			for (boolean next = cursor.moveToFirst(); next; next = cursor
					.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				int id = cursor.getInt(index);
				if (!checkedSet.getValue(id, false)) {
					return id;
				}
			}
		} else {
			// The map keeps its keys in ascending order, so this returns the smallest checked id,
			// not the first in cursor order, and records its index for getNextCheckedId.
			for (int i = 0; i < checkedSet.getSize(); i++) {
				if (checkedSet.valueAt(i)) {
					currentPosition = i;
					return checkedSet.keyAt(i);
				}
			}
			currentPosition = -1;
		}
		return -1;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Column indexes are resolved again for the new cursor, as setCursorAndColumns does.
		this.cursor = cursor;
		resolveColumns(fromColumns);

	}

	/**
	 * returns next checked id, or -1
	 */
	public long getNextCheckedId() {
		if (inverted) {
			// Continues from wherever the cursor currently sits, so getFirstCheckedId must be
			// called first and nothing may move the cursor in between.
			for (boolean next = cursor.moveToNext(); next; next = cursor.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				int id = cursor.getInt(index);
				if (!checkedSet.getValue(id, false)) {
					return id;
				}
			}

		} else {
			if (currentPosition == -1) {
				return -1;
			}

			for (int i = currentPosition + 1; i < checkedSet.getSize(); i++) {
				if (checkedSet.valueAt(i)) {
					currentPosition = i;
					return checkedSet.keyAt(i);
				}
			}
			currentPosition = -1;
		}
		return -1;
	}

	/**
	 * Clears the current checked items
	 */
	public void uncheckAll() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inverted = false;
				checkedSet.clear();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Updates the checked items
	 */
	public void setItemChecked(long id, boolean checked) {
		// Stored as given, without the negation the checkbox listener applies, and the count text
		// is not refreshed here.
		checkedSet.put(id, checked);
	}

	/**
	 * Sets new dataSource and bindings
	 */

	public void setCursorAndColumns(Cursor c, String[] from, int[] to) {
		this.fromColumns = from;
		this.viewIds = to;
		this.cursor = c;
		// Fields are assigned before resolving so the indexes match the new cursor, and they are
		// ready before the adapter binds rows from it.
		resolveColumns(fromColumns);
		super.changeCursor(c);
	}

	public void setViewBinder(ViewBinder mViewBinder) {
		this.viewBinder = mViewBinder;
	}

	public void setSelectionMode(boolean selection) {
		this.selectionMode = selection;
		uncheckAll();
		// uncheckAll's work is queued through runOnUiThread and runs at once when called on the UI
		// thread; the count is then shown against the new cursor's size.
		setTotalCount(cursor.getCount());
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ViewHolder viewHolder;
		// A new row gets a ViewHolder tag, which the click listeners read from the clicked child's
		// parent.
		if (convertView == null) {
			// cache the element so it could be reused 
			viewHolder = new ViewHolder();
			v.setTag(viewHolder);
			convertView = v;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Position and id are refreshed on every call because recycled rows show different data.
		viewHolder.position = position;
		viewHolder.itemId = getItemId(position);

		// setup checked item
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_entry);
		if (checkBox != null) {
			if (inverted) {
				// In inverted mode a row is checked unless the map marks it true.
				checkBox.setChecked(!checkedSet.getValue(viewHolder.itemId, false));
			} else {
				checkBox.setChecked(checkedSet.getValue(viewHolder.itemId, false));
			}
			checkBox.setOnClickListener(checkClickListener);
			// The checkbox is shown only in selection mode and the menu button only outside it.
			checkBox.setVisibility((selectionMode ? View.VISIBLE : View.GONE));
		}

		// select text click listener
		LinearLayout textBox = (LinearLayout) v.findViewById(R.id.text_box);
		if (textBox != null) {
			textBox.setOnClickListener(textClickListener);
		}

		ImageButton mContextMenuButton = (ImageButton) v
				.findViewById(R.id.context_menu_button);
		if (mContextMenuButton != null) {
			mContextMenuButton.setOnClickListener(menuClickListener);
			mContextMenuButton.setVisibility(selectionMode ? View.GONE
					: View.VISIBLE);
		}

		return v;
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		// Any change in cursor content updates the count text.
		refreshCount();

	}

	private class ViewHolder {
		private long itemId;
		private int position;
	}

	public interface ViewBinder {
		/**
		 * Return true when the view was bound, so the default text or image binding is skipped.
		 */
		boolean bind(View view, Cursor cursor, int columnIndex);
	}
}
