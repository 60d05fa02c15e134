/*
 * Turns a Wi-Fi access point with a fixed configuration on and off through hidden WifiManager
 * methods found by reflection. It saves the device's previous Wi-Fi or AP state and restores it
 * afterwards. startAp toggles the AP, and setApEnabled sets it to a requested state. Both record
 * the requested state in the static apEnabled and run toggleAp on a background task, which shows a
 * progress dialog and then sends an empty message to the handler given to setHandler. All state is
 * static, so every instance shares the method handles, the saved configuration and the state
 * constants, which getApState adjusts to the offset the device reports.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.bridara.ui.ActivityProgressDialog;

import java.lang.reflect.Method;

public class WifiAP extends Activity {

    private static WifiManager wifiManager;
    private static Method getWifiApStateMethod;
    private static Method setWifiApEnabledMethod;
    private static Method getWifiApConfigMethod;
    private static Method setWifiApConfigMethod;

    /**
     * The base for the state codes. getApState moves it to 10 the first time a reported state is
     * 10 or more, and it never returns to 0.
     */
    private static int apStateBase = 0;
    private static boolean showToast = false;
    private static int stateDisabling = apStateBase + 0;
    private static int stateDisabled = apStateBase + 1;
    private static int stateEnabling = apStateBase + 2;
    private static int stateEnabled = apStateBase + 3;
    private static int stateFailed = apStateBase + 4;
    /**
     * -1 means no Wi-Fi state is saved. It is set on the first enable and reset only when the off
     * path restores plain Wi-Fi instead of an earlier AP.
     */
    private static int savedWifiState = -1;
    /**
     * The AP configuration that was active before ours replaced it. It is restored when ours is
     * turned off.
     */
    private static WifiConfiguration savedConfig = null;
    private static boolean apWasEnabled = false;
    /**
     * The requested state, set before each task runs. isApRunning and isOurApActive report false
     * while this is false, whatever the hardware state is.
     */
    private static boolean apEnabled = false;
    private static Handler handler;

    /**
     * Every finished task sends its message to the handler stored here, so set it before starting
     * one.
     */
    public static void setHandler(Handler h) {
        handler = h;
    }

    public static boolean isApEnabled() {
        return apEnabled;
    }

    private class WifiApTask extends AsyncTask<Void, Void, Void> {

        final boolean enable;
        final ActivityProgressDialog dialog;

        private WifiApTask(boolean enable, Context context) {
            this.enable = enable;
            if (context == null) {
                dialog = null;
            } else {
                dialog = new ActivityProgressDialog(context);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            toggleAp(enable);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A failure to dismiss the dialog or show the toast is logged, so the handler message
            // below is still sent.
            try {
                if (dialog != null) {
                    dialog.dismiss();
                    if (showToast) {
                        Toast.makeText(dialog.getContext(), R.string.wifi_ap_default, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (IllegalArgumentException e) {
                logError(e);
            }
            Message.obtain(handler).sendToTarget();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null) {
                if (enable) {
                    dialog.setIcon(R.drawable.wifi_blue);
                    dialog.setTitle(R.string.wifi_ap_on);
                } else {
                    dialog.setIcon(R.drawable.wifi_gray);
                    dialog.setTitle(R.string.wifi_ap_off);
                }
                dialog.setMessage(appContext.getString(R.string.please_wait));
                dialog.show();
            }
            // Reset before each run. toggleAp sets it when the first start attempt reports
            // failure.
            showToast = false;
        }
    }

    private static void logError(Exception e) {
        final String eString = e.getMessage();
        Log.e("WifiService", eString == null ? "?" : eString);
    }

    private Context appContext;

    /**
     * If any lookup fails, the error is logged, and later reflective calls throw. Those are logged
     * or caught by their callers.
     */
    public WifiAP(Context c) {
        wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
            setWifiApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            getWifiApConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            setWifiApConfigMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
        } catch (Exception e) {
            logError(e);
        }
    }

    private void toggleAp(boolean enable) {

        final WifiConfiguration apConfig = new WifiConfiguration();
        final int MAX_WAIT_ATTEMPTS = 10;
        final int MAX_BUSY_ATTEMPTS = 10;
        apConfig.SSID = "Mobile-ECG-AP";
        apConfig.preSharedKey = "Medical.Mobile.ECG";
        apConfig.status = WifiConfiguration.Status.ENABLED;
        apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        // The Wi-Fi state is captured only once, so repeated enables keep the state from before
        // the first one.
        if (enable && savedWifiState == -1) {
            savedWifiState = wifiManager.getWifiState();
        }

        try {

            if (enable) {
                // A configuration with our SSID is not saved, so re-enabling while ours is active
                // keeps the earlier saved configuration.
                WifiConfiguration currentConfig = (WifiConfiguration) getWifiApConfigMethod.invoke(wifiManager);
                if (!currentConfig.SSID.equals("Mobile-ECG-AP")) {
                    savedConfig = currentConfig;
                    apWasEnabled = isApRunning();
                }
                // This relies on apEnabled already being true, which startAp and setApEnabled
                // ensure before the task runs.
                apWasEnabled = isApRunning();

                // disable running ap
                if (apWasEnabled) {
                    setWifiApEnabledMethod.invoke(wifiManager, null, false);
                    SystemClock.sleep(500);
                    int busyAttempts = MAX_BUSY_ATTEMPTS;
                    // Polls at most 10 times every 500 ms, about 5 s after the first 500 ms pause.
                    // A failed read returns -1, matches no state and ends the loop at once.
                    while (busyAttempts > 0 && (getApState() == stateDisabling || getApState() == stateEnabled || getApState() == stateFailed)) {
                        try {
                            Thread.sleep(500);
                            busyAttempts--;
                        } catch (Exception e) {
                            logError(e);
                        }
                    }
                    // otherwise turn off wifi
                } else if (wifiManager.getConnectionInfo() != null) {
                    // With no AP running, client Wi-Fi is switched off, and the code waits up to
                    // the same 5 s for the disabled state.
                    wifiManager.setWifiEnabled(false);
                    int busyAttempts = MAX_BUSY_ATTEMPTS;
                    while (busyAttempts > 0 && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        try {
                            Thread.sleep(500);
                            busyAttempts--;
                        } catch (Exception e) {
                            logError(e);
                        }
                    }
                }

                setWifiApEnabledMethod.invoke(wifiManager, apConfig, true);
                Thread.sleep(500);

                int waitAttempts = MAX_WAIT_ATTEMPTS;
                while (waitAttempts > 0) {
                    // Keeps waiting while the AP is enabling, disabled or failed, for at most 10
                    // polls. Any other state, including enabled, ends the wait.
                    if (getApState() == stateEnabling || getApState() == stateDisabled || getApState() == stateFailed) {
                        try {
                            Thread.sleep(500);
                            waitAttempts--;
                            // Only after the first wait: if the start failed, it retries with a
                            // null configuration and sets showToast so the wifi_ap_default notice
                            // appears.
                            if (waitAttempts == MAX_WAIT_ATTEMPTS - 1 && getApState() == stateFailed) {
                                showToast = true;
                                setWifiApEnabledMethod.invoke(wifiManager, null, true);
                            }
                        } catch (Exception e) {
                            logError(e);
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // ensure wifi + ap are disabled
                wifiManager.setWifiEnabled(false);
                // Client Wi-Fi and our AP are both switched off before anything is restored.
                setWifiApEnabledMethod.invoke(wifiManager, apConfig, false);
                Thread.sleep(500);

                // wait till ap is being disabled
                int busyAttempts = MAX_BUSY_ATTEMPTS;
                // Uses the same bound of at most 10 polls of 500 ms.
                while (busyAttempts > 0 && (getApState() == stateDisabling || getApState() == stateEnabled || getApState() == stateFailed)) {
                    try {
                        Thread.sleep(500);
                        busyAttempts--;
                    } catch (Exception e) {
                        logError(e);
                    }
                }

                if (savedConfig != null) {
                    setWifiApConfigMethod.invoke(wifiManager, savedConfig);
                }
                // restore ap if needed
                if (apWasEnabled) {
                    // Re-enables the earlier AP. savedWifiState is left as captured in this
                    // branch.
                    setWifiApEnabledMethod.invoke(wifiManager, savedConfig, true);
                } else {
                    // UNKNOWN counts as on, so Wi-Fi is turned back on when the earlier state was
                    // unclear.
                    if (savedWifiState == WifiManager.WIFI_STATE_ENABLED ||
                            savedWifiState == WifiManager.WIFI_STATE_ENABLING ||
                            savedWifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                        wifiManager.setWifiEnabled(true);
                    }
                    savedWifiState = -1;
                }

            }

        } catch (Exception e) {
            // Any reflection or sleep failure stops the remaining steps at that point and is only
            // logged.
            logError(e);
        }
    }

    public static boolean isApRunning() {
        // Needs both the requested flag and a hardware state of enabled or enabling.
        return apEnabled &&
                (getApState() == stateEnabled || getApState() == stateEnabling);
    }

    public static boolean isOurApActive() {
        boolean isActive = false;
        if (apEnabled) {
            try {
                WifiConfiguration currentConfig = (WifiConfiguration) getWifiApConfigMethod.invoke(wifiManager);
                // Our AP is recognised by its SSID alone.
                if (isApRunning() && currentConfig.SSID.equals("Mobile-ECG-AP")) {
                    isActive = true;
                }
            } catch (Exception e) {
                // If the configuration cannot be read, the running state alone decides.
                isActive = isApRunning();
            }
        }
        return isActive;
    }

    private static int getApState() {
        int state = -1;
        try {
            // Returns -1 when the call fails.
            state = (Integer) getWifiApStateMethod.invoke(wifiManager);
        } catch (Exception e) {
            logError(e);
        }
        // states may be reported with an offset of 10
        if (state >= 10) {
            apStateBase = 10;
        }
        // Recomputed on every call so the constants follow the base. For example, a reported state
        // of 13 sets the base to 10, and stateEnabled becomes 13.
        stateDisabling = apStateBase + 0;
        stateDisabled = apStateBase + 1;
        stateEnabling = apStateBase + 2;
        stateEnabled = apStateBase + 3;
        stateFailed = apStateBase + 4;
        return state;
    }

    public void startAp(Context c) {
        this.appContext = c.getApplicationContext();
        // Toggles: if our AP is active, apEnabled becomes false and the task turns it off;
        // otherwise apEnabled becomes true and the task turns it on.
        apEnabled = !isOurApActive();
        new WifiApTask(apEnabled, c).execute();
    }

    public void setApEnabled(Context c, boolean enable) {
        this.appContext = c.getApplicationContext();
        // Read before apEnabled changes, since isOurApActive reports false while it is false.
        boolean active = isOurApActive();
        apEnabled = enable;
        // A task starts only when the requested state differs from the active one. For example,
        // asking for true while our AP runs does nothing.
        if (active != apEnabled) {
            new WifiApTask(apEnabled, c).execute();
        }
    }

}
