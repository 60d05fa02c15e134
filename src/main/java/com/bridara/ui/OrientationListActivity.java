package com.bridara.ui;

import android.app.ListActivity;

/**
 * ListActivity that can pin its orientation while lengthy work runs.
 */
public abstract class OrientationListActivity extends ListActivity
{
	/**
	 * {@link OrientationLocker} used to lock the activity's orientation.
	 */
	private OrientationLocker orientationLock;

	/**
	 * Locks the activity's orientation, until a call to {@link #unlockOrientation()} is made.
	 * 
	 * @see OrientationLocker OrientationLocker
	 */
	protected void lockOrientation()
	{
		orientationLock = new OrientationLocker(this);
	}

	/**
	 * Releases the activity's orientation lock.
	 */
	protected void unlockOrientation()
	{
		// Must follow lockOrientation, because the field is null until then.
		orientationLock.releaseOrientation();
	}
}
