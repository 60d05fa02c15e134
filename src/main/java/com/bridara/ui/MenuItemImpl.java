/*
 * Holds one menu item's state for MenuBuilder: fixed ids, order and encoded category, plus title,
 * icon, shortcuts, intent and click listener. Enabled, checkable, checked, exclusive and hidden
 * states share one flags bitfield. Changes that affect other items or the menu go back through
 * owner: exclusive checking, visibility changes and context or resource access. Action views,
 * action providers and submenus are not supported.
 */
package com.bridara.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewDebug;

final class MenuItemImpl implements MenuItem {
	private final int itemId;
	private final int groupId;
	private final int category;
	private final int order;
	private final MenuBuilder owner;
	private CharSequence title;
	private CharSequence condensedTitle;
	private Intent intent;
	private char alphabeticShortcut;
	private char numericShortcut;
	/**
	 * Only one icon source is held at a time; each setIcon overload clears the other.
	 */
	private int iconRes = 0;
	private Drawable icon;
	private ContextMenu.ContextMenuInfo menuInfo;
	private OnMenuItemClickListener clickListener;
	/**
	 * Starts as ENABLED only: enabled, visible, unchecked and not checkable.
	 */
	private int flags = ENABLED;

	private static final int ENABLED = 0x00000010;
	private static final int CHECKABLE = 0x00000001;
	private static final int CHECKED = 0x00000002;
	private static final int EXCLUSIVE = 0x00000004;
	private static final int HIDDEN = 0x00000008;

	MenuItemImpl(final MenuBuilder owner, final int groupId, final int itemId, final int order, final int category,
			final CharSequence title) {
		this.owner = owner;
		this.itemId = itemId;
		this.groupId = groupId;
		this.order = order;
		this.category = category;
		this.title = title;
	}

	/**
	 * Returns the encoded sort key MenuBuilder orders items by, not the raw order.
	 */
	int getCategory() {
		return category;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public char getAlphabeticShortcut() {
		return alphabeticShortcut;
	}

	@Override
	public int getGroupId() {
		return groupId;
	}

	@Override
	public Drawable getIcon() {
		// A set drawable wins; otherwise a nonzero resource id is loaded from the owner's
		// resources on every call.
		if (icon != null)
			return icon;
		if (iconRes != 0)
			return owner.getResources().getDrawable(iconRes);
		return null;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	@ViewDebug.CapturedViewProperty
	public int getItemId() {
		return itemId;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return menuInfo;
	}

	@Override
	public char getNumericShortcut() {
		return numericShortcut;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	@ViewDebug.CapturedViewProperty
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getTitleCondensed() {
		// Falls back to the full title when no condensed title is set.
		return condensedTitle != null ? condensedTitle : title;
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public boolean isCheckable() {
		return (flags & CHECKABLE) == CHECKABLE;
	}

	@Override
	public boolean isChecked() {
		return (flags & CHECKED) == CHECKED;
	}

	boolean isExclusiveCheckable() {
		return (flags & EXCLUSIVE) != 0;
	}

	@Override
	public boolean isEnabled() {
		return (flags & ENABLED) != 0;
	}

	@Override
	public boolean isVisible() {
		return (flags & HIDDEN) == 0;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return null;
	}

	@Override
	public MenuItem setActionView(View view) {
		return null;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		// Stored lowercased, whatever case is passed.
		if (alphabeticShortcut != alphaChar)
			alphabeticShortcut = Character.toLowerCase(alphaChar);
		return this;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		// -2 is ~CHECKABLE. Example: flags 0x13 (enabled, checked, checkable) with checkable false
		// give 0x12, leaving checked set.
		flags = (flags & -2) | (checkable ? 1 : 0);
		return this;
	}

	void setExclusiveCheckable(boolean exclusive) {
		flags = (flags & ~EXCLUSIVE) | (exclusive ? EXCLUSIVE : 0);
	}

	void setCheckedFlag(boolean checked) {
		// -3 is ~CHECKED; this writes the bit directly, without the exclusive group handling of
		// setChecked.
		flags = (flags & -3) | (checked ? 2 : 0);
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		// For an exclusive item the owner makes this the group's single checked item; the checked
		// argument is used only for non-exclusive items.
		if ((flags & EXCLUSIVE) != 0)
			owner.checkExclusive(this);
		else
			setCheckedFlag(checked);
		return this;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		if (enabled)
			flags |= ENABLED;
		else
			flags &= ~ENABLED;
		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		icon = null;
		this.iconRes = iconRes;
		return this;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		iconRes = 0;
		this.icon = icon;
		return this;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		if (numericShortcut != numericChar)
			numericShortcut = numericChar;
		return this;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		clickListener = menuItemClickListener;
		return this;
	}

	/**
	 * Runs the click listener; when it is missing or returns false, starts the intent. False when
	 * neither handled the item.
	 */
	boolean invoke() {
		if (clickListener != null && clickListener.onMenuItemClick(this))
			return true;
		if (intent != null) {
			owner.getContext().startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		// Unlike the single setters, always assigns both shortcuts, lowercasing the alphabetic
		// one.
		numericShortcut = numericChar;
		alphabeticShortcut = Character.toLowerCase(alphaChar);
		return this;
	}

	@Override
	public void setShowAsAction(int actionEnum) {}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	@Override
	public MenuItem setTitle(int title) {
		// Resolves the string through the owner's context.
		return setTitle(owner.getContext().getString(title));
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		condensedTitle = title;
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		if (updateVisibility(visible))
			owner.notifyChanged();
		return this;
	}

	boolean updateVisibility(boolean visible) {
		int oldFlags = flags;
		// Sets or clears HIDDEN and reports whether the flags changed, so callers notify the owner
		// only on a real change. Example: a visible item set visible returns false.
		flags = (flags & ~HIDDEN) | (visible ? 0 : HIDDEN);
		return oldFlags != flags;
	}

	@Override
	public String toString()
	{
		return title.toString();
	}
}
