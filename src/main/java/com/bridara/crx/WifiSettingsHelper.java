/*
 * Decides whether to prompt the user about the system setting that switches away from poor Wi-Fi,
 * and opens the Wi-Fi settings screen when asked. The prompt appears only if its preference is on,
 * the settings app defines the string wifi_watchdog_connectivity_check, and poor network avoidance
 * reads as enabled. SkippableDialog calls back into dispatchActivityAction through
 * ActivityIntCallback. That method turns Wi-Fi on and starts the settings activity with the given
 * request code.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

class WifiSettingsHelper implements ActivityIntCallback {

    /**
     * Looks up a string resource by name in another installed package. It returns def if the
     * PackageManager, the package or the resource is missing.
     */
    private static String getStringFromPackage(Context context, String packageName, String stringId, String def) {
        String str = def;
        PackageManager pm = context.getPackageManager();
        if ( pm != null) {
            try {
                Resources res = pm.getResourcesForApplication(packageName);
                if (res != null) {
                    int resId = res.getIdentifier(stringId, "string", packageName);
                    if (resId != 0) {
                        str = res.getString(resId);
                    }
                }
            }
            catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return str;
    }


    static boolean isSamsungWatchdogPresent(Activity activity) {
        String str = getStringFromPackage(activity, "com.android.settings", "wifi_watchdog_connectivity_check", "not found");
        Log.d("Samsung Wifi watchdog", str);
        // Compares against the default, so a real resource whose text is exactly "not found" would
        // count as absent.
        return !str.equals("not found");
    }

    /**
     * Reads the Global setting from API 17 and the Secure setting from API 15; below that it
     * returns false. A missing setting (-1) falls back to a reflected default constant from API
     * 17, or false if reflection fails, and to true on API 15 and 16.
     */
    private static boolean isPoorNetworkAvoidanceEnabled(Context context) {
        boolean value = false;
        ContentResolver contentResolver = context.getContentResolver();
        int enabled = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enabled = Settings.Global.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            enabled = Settings.Secure.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        }
        else {
            return value;
        }
        if (enabled != -1) {
            // Only 1 counts as enabled; 0 or any other stored value gives false.
            value = enabled == 1;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Class<?> watchdogClass = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field watchdogField = watchdogClass.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if (!watchdogField.isAccessible())
                        watchdogField.setAccessible(true);
                    value = watchdogField.getBoolean(null);
                }
                catch (IllegalArgumentException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
                }
            }
            else {
                value = true;
            }
        }
        return value;
    }

    boolean promptAutoSwitch(Activity activity, int requestCode, ActivityIntListener parent) {
        boolean requested = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The same key is passed to SkippableDialog below.
        boolean enabled = preferences.getBoolean("check_automatic_network_switch_setting", true);
        if (enabled && isSamsungWatchdogPresent(activity) && isPoorNetworkAvoidanceEnabled(activity))
            requested = SkippableDialog.showSkippableDialog(activity, requestCode, this,
                    parent, R.string.system_settings_location_service,"check_automatic_network_switch_setting");
        return requested;
    }

    public void dispatchActivityAction(Activity activity, int requestCode) {
        // enableWifi uses the WifiManager that a WifiClientController takes when it is made.
        new WifiClientController(activity.getApplicationContext());
        WifiClientController.enableWifi();
        openWifiSettings(activity, requestCode);
    }

    private static boolean openWifiSettings(Activity activity, int code) {
        boolean result = false;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Starts the settings screen only if some activity resolves the intent, so on a device
        // without one nothing opens.
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            activity.startActivityForResult(intent, code);
            result = true;
        }
        return result;
    }
}
