package com.bridara.ui;

import android.view.View;

/**
 * Defines a callback that will be called when an item is clicked
 * 
 */
public interface ItemClickListener {

	/**
	 * The callback method for notifying that a certain item has been clicked
	 * 
	 * @param container {@link View} containing this item
	 * @param position {@code int} representing the item's position in the container
	 * @param id {@code long} representing the item's id
	 */
	void onItemClick(final View container, final int position, final long id);
}
