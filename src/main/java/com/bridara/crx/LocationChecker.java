/*
 * Checks whether the system location mode is off and, if it is, asks the user in a skippable
 * dialog whether to open the location settings screen. Only Android 4.4 and later are checked. The
 * class is also the dialog's action callback, so a "yes" answer comes back through
 * dispatchActivityAction, which launches the settings activity. The check runs only while the
 * "check_location_service_setting" preference is true, and the dialog itself rewrites that
 * preference.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

class LocationChecker implements ActivityIntCallback {

    private static boolean openLocationSettings(Activity context, int dialogId) {
        boolean success = false;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starts the activity only when some activity resolves the intent, and returns true only
        // in that case.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivityForResult(intent, dialogId);
            success = true;
        }
        return success;
    }

    @Override
    public void dispatchActivityAction(Activity context, int id) {
        // The boolean result is dropped, so nothing reports it when no settings activity exists.
        openLocationSettings(context, id);
    }

    void checkLocationService(final Activity activity, final ActivityIntListener listener) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to true, so the check runs until the user ticks the dialog's skip box.
        boolean confirmSetting = preferences.getBoolean("check_location_service_setting", true);
        if (confirmSetting) {
            final ContentResolver resolver = activity.getContentResolver();
            try {
                // Below KitKat the location mode is not read and no dialog appears.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    int mode = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE);
                    if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                        // The id 0 becomes the request code of startActivityForResult, and the
                        // listener receives the "no" answer.
                        SkippableDialog.showSkippableDialog(activity, 0, this, listener, R.string.system_settings_location_service, "check_location_service_setting");
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is only logged, and no dialog is shown.
                Log.d("location mode", "couldn't read" + e.toString());
            }
        }
    }
}
