/*
 * Keeps menu items in one list ordered by a sort key that createItem derives from each item's
 * order, so every add lands in its category position while items with equal keys keep their
 * insertion order. Lookups, group operations and shortcut matching are linear scans over that
 * list. Key events are turned into characters through KeyCharacterMap and compared with each
 * item's alphabetic or numeric shortcut, chosen by qwertyMode, and a matched or looked-up item is
 * run through MenuItemImpl.invoke. Items call back into the builder for resources, context,
 * exclusive checking and change marking, and any submenu request throws
 * UnsupportedOperationException.
 */
package com.bridara.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * {@link Menu} implementation without submenu support.
 */
class MenuBuilder implements Menu
{
	/** Sort priority for each menu category, indexed by the category encoded in an item's order. */
	private final static int[] CATEGORY_ORDER = { 1, 4, 5, 3, 2, 0 };
	private class MenuSlot
	{
	}
	
	private final MenuSlot[] slots = new MenuSlot[3];

	private final Context context;
	private final Resources resources;
	/**
	 * Sorted ascending by each item's encoded category; every index used by the other methods
	 * refers to this order.
	 */
	private final ArrayList<MenuItemImpl> items;
	private final ArrayList<MenuItemImpl> pendingItems;
	private boolean changed;
	/**
	 * Chooses alphabetic (true) or numeric (false, the default) shortcuts for matching.
	 */
	private boolean qwertyMode;

	MenuBuilder(Context context)
	{
		this.context = context;
		resources = context.getResources();
		items = new ArrayList<MenuItemImpl>();
		pendingItems = new ArrayList<MenuItemImpl>();
		changed = true;
	}

	// inner methods
	private int indexOfItemId(int itemId)
	{
		// Returns the first match, so with duplicate ids only the earliest item in sort order is
		// found; -1 when absent, which removeItemAt ignores.
		for (int index = 0, size = size(); index < size; index++)
			if (items.get(index).getItemId() == itemId)
				return index;
		return -1;
	}

	/**
	 * Scans from start for the first item of the group; a negative start is treated as 0, and -1
	 * means no item of that group lies at or after start.
	 */
	private int indexOfGroup(int groupId, int start)
	{
		if (start < 0)
			start = 0;
		for (int index = start, size = size(); index < size; index++)
			if (items.get(index).getGroupId() == groupId)
				return index;
		return -1;
	}

	private int firstIndexOfGroup(int groupId)
	{
		return indexOfGroup(groupId, 0);
	}

	/**
	 * Walks back from the end to the last item whose key is at most category and returns the slot
	 * after it. Example: keys [10, 20, 20, 30] with category 20 stop at index 2 and return 3,
	 * placing the new item after the existing 20s; an empty list or all-larger keys give 0.
	 */
	private static int insertionIndex(ArrayList<MenuItemImpl> infoList, int category)
	{
		int index = infoList.size() - 1;
		for (; index >= 0; --index)
		{
			MenuItemImpl info = infoList.get(index);
			if (info.getCategory() <= category)
				break;
		}
		return index + 1;
	}

	/**
	 * Makes item the only checked member of its group: every exclusive, checkable item sharing its
	 * group id gets its checked flag set exactly when it is the same object as item. An item that
	 * is not itself checkable and exclusive is not set.
	 */
	void checkExclusive(MenuItem item)
	{
		int groupId = item.getGroupId();

		for (int index = 0, size = items.size(); index < size; index++)
		{
			MenuItemImpl otherItem = items.get(index);
			if (otherItem.getGroupId() == groupId && otherItem.isExclusiveCheckable() && otherItem.isCheckable())
				otherItem.setCheckedFlag(otherItem == item);
		}
	}

	private MenuItem createItem(int groupId, int itemId, int order, CharSequence title)
	{
		// The stored category is the encoded sort key, not the raw order; insertionIndex compares
		// these keys.
		final int category = encodeOrder(order);
		MenuItemImpl item = new MenuItemImpl(this, groupId, itemId, order, category, title);
		items.add(insertionIndex(items, category), item);
		markChanged(false);
		return item;
	}

	/**
	 * Picks the item a key event triggers from findShortcutMatches. A single candidate is returned
	 * without further checks; with several, the first in sort order wins whose shortcut equals the
	 * plain character (meta[0]) when Alt is up, the Alt character (meta[2]) when Alt is down, or,
	 * in qwerty mode, '\b' for the delete key. No candidates give null.
	 */
	private MenuItemImpl findShortcutItem(int keyCode, final KeyEvent event)
	{
		List<MenuItemImpl> matches = findShortcutMatches(keyCode, event);

		if (matches == null)
			return null;

		final int metaState = event.getMetaState();
		final KeyCharacterMap.KeyData data = new KeyCharacterMap.KeyData();
		event.getKeyData(data);

		if (matches.size() == 1)
			return matches.get(0);

		MenuItemImpl item;
		Iterator<MenuItemImpl> matchesIterator = matches.iterator();
		char shortcutKey;

		final boolean qwerty = isQwertyMode();
		while (matchesIterator.hasNext())
		{
			item = matchesIterator.next();
			shortcutKey = qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut();
			if ((shortcutKey == data.meta[0] && (metaState & KeyEvent.META_ALT_ON) == 0) || (shortcutKey == data.meta[2] && (metaState & KeyEvent.META_ALT_ON) != 0)
					|| (qwerty && shortcutKey == '\b' && keyCode == KeyEvent.KEYCODE_DEL))
				return item;
		}

		return null;
	}

	/**
	 * Returns null only when the event has no key data and is not the delete key; otherwise a
	 * possibly empty list of enabled items whose nonzero shortcut equals the key's plain or Alt
	 * character, or '\b' for delete in qwerty mode, provided the checked meta keys are up.
	 */
	private List<MenuItemImpl> findShortcutMatches(int keyCode, KeyEvent event)
	{
		// Get the chars associated with the keyCode (i.e using any chording combo)
		final boolean qwerty = isQwertyMode();
		final int metaState = event.getMetaState();
		final KeyCharacterMap.KeyData data = new KeyCharacterMap.KeyData();
		// The delete key is not mapped to '\b' so we treat it specially
		if (!event.getKeyData(data) && keyCode != KeyEvent.KEYCODE_DEL)
			return null;

		// Look for an item whose shortcut matches the key combo
		Vector<MenuItemImpl> possibleItems = new Vector<MenuItemImpl>();
		final int size = items.size();
		for (int i = 0; i < size; i++)
		{
			final MenuItemImpl item = items.get(i);
			final char shortcutChar = qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut();

			// Check first that the shortcut and the meta key combo match
			if ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SYM_ON | KeyEvent.META_SHIFT_ON)) == 0 && shortcutChar != 0
					&& (shortcutChar == data.meta[0] || shortcutChar == data.meta[2] || (qwerty && shortcutChar == '\b' && keyCode == KeyEvent.KEYCODE_DEL)) && item.isEnabled())
				possibleItems.add(item);
		}

		return possibleItems;
	}

	/**
	 * Pulls the category field out of the order bits, replaces it with its CATEGORY_ORDER priority
	 * and keeps the remaining order bits. Example: category field 5 maps to priority 0 and field 0
	 * to priority 1, so items in category 5 sort before those in category 0. A field outside 0 to
	 * 5 throws IllegalArgumentException.
	 */
	private static int encodeOrder(final int orderInCategory)
	{
		int category = (orderInCategory & CATEGORY_MASK) >> CATEGORY_SHIFT;
		if (category < 0 || category >= CATEGORY_ORDER.length)
			throw new IllegalArgumentException("order does not contain a valid category.");
		/* Map the category to its sort priority */
		category = CATEGORY_ORDER[category];
		/* Combine the priority with the order within the category */
		return category << CATEGORY_SHIFT | orderInCategory & ~CATEGORY_MASK;
	}

	/**
	 * Out-of-range indexes, including the -1 from failed lookups, are ignored; update false lets
	 * removeGroup mark the change once after a batch.
	 */
	private void removeItemAt(int index, boolean update)
	{
		if (index >= 0 && index < items.size())
		{
			items.remove(index);
			if (update)
				markChanged(false);
		}
	}

	/**
	 * A null or disabled item returns false and leaves the menu open. Otherwise the item is
	 * invoked, the result tells whether its click listener or intent handled it, and the menu
	 * closes unless FLAG_PERFORM_NO_CLOSE is set.
	 */
	private boolean performItemAction(MenuItem item, int flags)
	{
		// Any non-null item must be a MenuItemImpl for the cast to succeed; findItem returns null
		// for unknown ids, which ends here as false.
		MenuItemImpl menuItem = (MenuItemImpl) item;

		if (menuItem == null || !menuItem.isEnabled())
			return false;

		boolean invoked = menuItem.invoke();

		if ((flags & FLAG_PERFORM_NO_CLOSE) == 0 && !item.hasSubMenu())
			close();

		return invoked;
	}

	private void markChanged(final boolean itemsChanged)
	{
		if (!changed)
			changed = true;
	}

	@Override
	public MenuItem add(int titleRes)
	{
		// Items added without ids share group 0, id 0 and order 0, so findItem(0) returns the
		// first of them in sort order.
		return createItem(0, 0, 0, resources.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes)
	{
		return createItem(groupId, itemId, order, resources.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title)
	{
		return createItem(groupId, itemId, order, title);
	}

	@Override
	public MenuItem add(CharSequence title)
	{
		return createItem(0, 0, 0, title);
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
	{
		// Adds one item per activity resolved for the intent and specifics. Each item's intent
		// copies the specific intent it matched (specificIndex at least 0) or the general one,
		// retargeted to the resolved component, and is stored in outSpecificItems at that index
		// when the array is given. Returns the number of items added, 0 when the query yields
		// null.
		PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> lri = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
		final int N = lri != null ? lri.size() : 0;

		// Without FLAG_APPEND_TO_GROUP the group's existing items are removed first, so repeated
		// calls replace rather than accumulate.
		if ((flags & FLAG_APPEND_TO_GROUP) == 0)
			removeGroup(groupId);

		for (int i = 0; i < N; i++)
		{
			final ResolveInfo ri = lri.get(i);
			Intent rintent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
			rintent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
			final MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm)).setIcon(ri.loadIcon(pm)).setIntent(rintent);
			if (outSpecificItems != null && ri.specificIndex >= 0)
				outSpecificItems[ri.specificIndex] = item;
		}

		return N;
	}

	@Override
	public SubMenu addSubMenu(int titleRes)
	{
		return addSubMenu(0, 0, 0, resources.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
	{
		return addSubMenu(groupId, itemId, order, resources.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
	{
		// Every addSubMenu overload ends here, so submenus are never created.
		throw new UnsupportedOperationException("No submenu for context menu");
	}

	@Override
	public SubMenu addSubMenu(CharSequence title)
	{
		return addSubMenu(0, 0, 0, title);
	}

	Resources getResources()
	{
		return resources;
	}

	void notifyChanged()
	{
		markChanged(false);
	}

	boolean isQwertyMode()
	{
		return qwertyMode;
	}

	@Override
	public void clear()
	{
		items.clear();
		markChanged(true);
	}

	@Override
	public void close()
	{
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	public MenuItem findItem(int id)
	{
		MenuItemImpl item;
		final int size = size();
		for (int i = 0; i < size; i++)
		{
			item = items.get(i);
			if (item.getItemId() == id)
				return item;
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index)
	{
		// The index follows sort order, not insertion order; an index outside 0 to size()-1 throws
		// from ArrayList.
		return items.get(index);
	}

	@Override
	public boolean hasVisibleItems()
	{
		for (int i = 0, size = size(); i < size; i++)
			if (items.get(i).isVisible())
				return true;
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event)
	{
		return findShortcutItem(keyCode, event) != null;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags)
	{
		return performItemAction(findItem(id), flags);
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags)
	{
		MenuItemImpl item = findShortcutItem(keyCode, event);

		boolean handled = false;

		if (item != null)
			handled = performItemAction(item, flags);

		// FLAG_ALWAYS_PERFORM_CLOSE closes even when no item matched, in addition to any close
		// performItemAction already did.
		if ((flags & FLAG_ALWAYS_PERFORM_CLOSE) != 0)
			close();

		return handled;
	}

	@Override
	public void removeGroup(int groupId)
	{
		// Removes only the run of group members starting at the group's first index; members
		// separated from it by another group's items stay.
		int i = firstIndexOfGroup(groupId);
		if (i >= 0)
		{
			// j++ < maxRemovals is tested first so items.get(i) is never reached once the tail of
			// the list is used up. Example: three items from i, all in the group, stop after three
			// removals with j at 3.
			for (int maxRemovals = items.size() - i, j = 0; j++ < maxRemovals && items.get(i).getGroupId() == groupId;)
				removeItemAt(i, false);
			markChanged(false);
		}
	}

	@Override
	public void removeItem(int id)
	{
		// An unknown id yields -1, so nothing is removed and nothing is marked changed.
		removeItemAt(indexOfItemId(id), true);
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
	{
		// Sets both flags on each member but leaves checked states as they are.
		for (int i = 0, size = items.size(); i < size; i++)
		{
			MenuItemImpl item = items.get(i);
			if (item.getGroupId() == group)
			{
				item.setExclusiveCheckable(exclusive);
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled)
	{
		for (int i = 0, size = items.size(); i < size; i++)
		{
			MenuItemImpl item = items.get(i);
			if (item.getGroupId() == group)
				item.setEnabled(enabled);
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible)
	{
		final int size = items.size();
		boolean changedAtLeastOneItem = false;
		for (int i = 0; i < size; i++)
		{
			MenuItemImpl item = items.get(i);
			if (item.getGroupId() == group)
				if (item.updateVisibility(visible))
					changedAtLeastOneItem = true;
		}
		// The menu is marked changed only when some member's hidden bit actually flipped.
		if (changedAtLeastOneItem)
			markChanged(false);
	}

	@Override
	public void setQwertyMode(boolean isQwerty)
	{
		qwertyMode = isQwerty;
	}

	@Override
	public int size()
	{
		return items.size();
	}
}
