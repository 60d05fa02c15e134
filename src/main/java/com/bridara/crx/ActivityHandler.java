/*
 * Each message posted here calls CardiaxActivity.updateStatus with the activity, which is held
 * only weakly and so may arrive as null once collected.
 */
package com.bridara.crx;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    ActivityHandler(final Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(final Message msg) {
        CardiaxActivity.updateStatus(activityRef.get());
    }
}
