package com.bridara.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

/**
 * Progress dialog that pins its activity's orientation while shown.
 */
public class ActivityProgressDialog extends ProgressDialog
{
	/**
	 * The {@link Activity} that holds the {@link ProgressDialog}.
	 */
	private final Activity activity;
	/**
	 * {@link OrientationLocker} used to lock the activity's orientation.
	 */
	private OrientationLocker orientationLock;

	/**
	 * {@link ActivityProgressDialog} constructor.
	 * 
	 * @param context The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public ActivityProgressDialog(final Context context)
	{
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
	}

	@Override
	public void dismiss()
	{
		try
		{
			// An IllegalArgumentException from dismissing is swallowed so the orientation is still
			// released.
			super.dismiss();
		}
		catch (IllegalArgumentException e)
		{ }
		// Requires an earlier show(), because orientationLock is null until then.
		orientationLock.releaseOrientation();
	}

	/**
	 * Show the view's content and lock the activity's orientation.
	 */
	@Override
	public void show()
	{
		// The orientation is locked before the dialog appears, and each show reads the auto-rotate
		// setting anew.
		orientationLock = new OrientationLocker(activity);
		this.setCanceledOnTouchOutside(false);
		super.show();
		// A 3-pixel-high rectangle clipped horizontally from the start edge, so its visible width
		// follows the progress level.
		final ShapeDrawable progressDrawable = new ShapeDrawable(new RectShape());
		progressDrawable.getPaint().setColor(Color.rgb(51, 181, 229));
		progressDrawable.setIntrinsicHeight(3);
		this.setProgressDrawable(new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL));
	}
}
