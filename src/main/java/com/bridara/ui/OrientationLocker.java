/*
 * Pins an activity to the screen orientation it shows when constructed, but only when the system
 * auto-rotate setting is on; releaseOrientation then returns it to unspecified. If the setting is
 * off or missing, neither step touches the activity.
 */
package com.bridara.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Surface;

public class OrientationLocker
{
	private final Activity activity;
	/**
	 * Stays 0 when the setting is absent; release checks it so only a lock that was applied is
	 * undone.
	 */
	private int autoRotateSetting = 0;

	public OrientationLocker(final Activity activity)
	{
		this.activity = activity;
		try
		{
			autoRotateSetting = Settings.System.getInt(this.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		}
		catch (Settings.SettingNotFoundException e)
		{
			// no setting found, do nothing
		}
		if (autoRotateSetting == 1)
		{
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			Configuration configuration = activity.getResources().getConfiguration();
			// Decides the device's natural orientation: rotation 0 or 180 with a landscape
			// configuration, or 90 or 270 with portrait, means natural landscape. Example: a
			// natural-landscape device at ROTATION_0 shifts to rotation 1 and requests
			// SCREEN_ORIENTATION_LANDSCAPE.
			int orientation = ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) || (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT))) ? Configuration.ORIENTATION_LANDSCAPE
					: Configuration.ORIENTATION_PORTRAIT;
			// On devices whose natural orientation is landscape, shift the rotation by a quarter turn
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				rotation++;
				rotation %= 4;
			}
			int requestedOrientation;
			switch (rotation)
			{
				case Surface.ROTATION_0:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
			activity.setRequestedOrientation(requestedOrientation);
		}
	}

	public void releaseOrientation()
	{
		if (autoRotateSetting == 1)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
