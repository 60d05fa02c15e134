/*
 * Drives the phone's Wi-Fi as a client of a device's own access point. It scans for devices, joins
 * the network named ECG- plus the device's short code, waits until that device appears in
 * discovery, and later puts the user's Wi-Fi setup back. Most state is static and shared by all
 * instances, including the WifiManager set by the constructor, so an instance must exist before
 * the static helpers run. connect saves each network's status and whether Wi-Fi was on, registers
 * a state receiver, and starts a WifiConnectTask whose background loop polls the fields that
 * receiver writes. restoreWifi undoes the saved states.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bridara.ui.ActivityProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

class WifiClientController {
    /**
     * Overwritten by every constructor. It is null until the first instance exists, which
     * restoreWifi and the save/apply helpers check for.
     */
    private static WifiManager wifiManager;
    /**
     * Non-null only while scanning is registered. The scan receiver and requestScan check it, so
     * results and rescans stop after stopScanning.
     */
    private static volatile ScanResultsReceiver scanReceiver = null;
    /**
     * When null, scan results are dropped but rescans are still requested.
     */
    private static DeviceListAdapter scanResultsListener = null;
    /**
     * The task from the latest connect; the state receiver posts progress text to it.
     */
    private static WifiConnectTask connectTask = null;
    private static volatile ConnectionStateReceiver stateReceiver = null;
    /**
     * Target SSID without quotes. CONNECTED events for any other SSID are ignored.
     */
    private static String targetSsid = "";

    /**
     * Written by ConnectionStateReceiver, reset by connect, and polled from WifiConnectTask's
     * background thread.
     */
    private static NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
    private static NetworkInfo.DetailedState detailedState = NetworkInfo.DetailedState.IDLE;

    private Context context;

    private Activity activity = null;

    /**
     * Written from the receiver and read by the background loop; volatile makes each write visible
     * to that thread.
     */
    private volatile boolean connected = false;

    /**
     * Matched by code against the devices that discovery reports.
     */
    private static NetDevice targetDevice;

    /**
     * Whether Wi-Fi was on before enableWifi first ran; restoreWifi puts the radio back to this.
     */
    private static boolean wifiWasEnabled = false;
    /** Set once enableWifi has turned Wi-Fi on, so later calls keep wifiWasEnabled until restoreWifi. */
    private static boolean wifiTurnedOn = false;
    /**
     * Maps each SSID without quotes to its WifiConfiguration.Status as captured by
     * saveNetworkStates. It is null until then.
     */
    private static HashMap<String, Integer> savedNetworkStates;

    /**
     * Needs wifiManager set by a constructor. Example: with Wi-Fi off, the first call reads false,
     * turns Wi-Fi on and sets wifiTurnedOn. A second call skips the read, so wifiWasEnabled stays
     * false and restoreWifi will turn Wi-Fi off again.
     */
    static void enableWifi() {
        if (!wifiTurnedOn)
            wifiWasEnabled = wifiManager.isWifiEnabled();
        if (!wifiWasEnabled) {
            wifiManager.setWifiEnabled(true);
            wifiTurnedOn = true;
        }
    }

    static void turnOffWifiIfAutoOff(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String connectionMode = preferences.getString("connection_mode", "client");
        // Restores only in client mode, which is the default when unset, and only when
        // auto_wifi_off_on_stop is true or missing.
        if (connectionMode.equals("client") && preferences.getBoolean("auto_wifi_off_on_stop", true))
            restoreWifi();
    }

    static void setScanResultsListener(DeviceListAdapter scanResultsListener) {
        WifiClientController.scanResultsListener = scanResultsListener;
    }

    /**
     * Passes each batch of results to the listener, then at once asks for another scan. Scanning
     * keeps cycling until scanReceiver is cleared.
     */
    class ScanResultsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (scanResultsListener != null && scanReceiver != null) {
                List<ScanResult> results = wifiManager.getScanResults();
                scanResultsListener.updateFromScan(results);
            }
            requestScan();
        }
    }

    /**
     * Only NETWORK_STATE_CHANGED broadcasts are handled; the Wi-Fi and supplicant state actions it
     * is also registered for fall through.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                wifiState = netInfo.getState();
                NetworkInfo.DetailedState newState = netInfo.getDetailedState();
                // A CONNECTED event for a different network returns early, so neither connected
                // nor detailedState changes for it.
                if (newState == NetworkInfo.DetailedState.CONNECTED) {
                    // The system gives the SSID in quotes.
                    String currentSsid = wifiManager.getConnectionInfo().getSSID();
                    if (currentSsid == null || targetSsid == null || !currentSsid.replace("\"", "").equals(targetSsid))
                        return;
                }
                // connected follows the coarse state, while detailedState drives the progress
                // text.
                connected = wifiState == NetworkInfo.State.CONNECTED;
                detailedState = newState;
                String stateStr = describeState(context, detailedState);
                // connectTask is already set here, because connect creates it before registering
                // this receiver.
                connectTask.postProgress(stateStr);
            }
        }

    }

    /**
     * Ten states map to their own strings. Any other state is matched by its enum name, and an
     * unknown one becomes its name lowercased with spaces, for example FOO_BAR becomes "foo bar".
     */
    @SuppressLint("DefaultLocale")
    private static String describeState(Context context, NetworkInfo.DetailedState detailedState) {
        String stateStr;
        switch (detailedState) {
            case IDLE:
                stateStr = context.getString(R.string.wifi_state_idle);
                break;
            case SCANNING:
                stateStr = context.getString(R.string.wifi_state_scanning);
                break;
            case CONNECTING:
                stateStr = context.getString(R.string.wifi_state_connecting);
                break;
            case AUTHENTICATING:
                stateStr = context.getString(R.string.wifi_state_authenticating);
                break;
            case OBTAINING_IPADDR:
                stateStr = context.getString(R.string.wifi_state_ipaddr);
                break;
            case CONNECTED:
                stateStr = context.getString(R.string.wifi_state_connected);
                break;
            case SUSPENDED:
                stateStr = context.getString(R.string.wifi_state_suspended);
                break;
            case DISCONNECTING:
                stateStr = context.getString(R.string.wifi_state_disconnecting);
                break;
            case DISCONNECTED:
                stateStr = context.getString(R.string.wifi_state_disconnected);
                break;
            case FAILED:
                stateStr = context.getString(R.string.wifi_state_failed);
                break;
            default:
                switch(detailedState.toString()) {
                    case "BLOCKED":
                        stateStr = context.getString(R.string.wifi_state_blocked);
                        break;
                    case "VERIFYING_POOR_LINK":
                        stateStr = context.getString(R.string.wifi_state_verifying_poor_link);
                        break;
                    case "CAPTIVE_PORTAL_CHECK":
                        stateStr = context.getString(R.string.wifi_state_captive_portal_check);
                        break;
                    default:
                        // toLowerCase uses the default locale, which the lint suppression above
                        // allows.
                        stateStr = detailedState.toString().replace('_', ' ').toLowerCase();
                        break;

                }
        }
        return stateStr;
    }

    /**
     * Returns the first configuration whose SSID equals the name in quotes, since saved SSIDs
     * carry quotes. It returns null for an empty name, a null or empty list, or no match.
     */
    private static WifiConfiguration findConfiguration(List<WifiConfiguration> configurations, String ssid) {
        WifiConfiguration conf = null;
        if (!TextUtils.isEmpty(ssid)) {
            if (configurations != null && configurations.size() != 0)
                for (WifiConfiguration configuration : configurations)
                    if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                        conf = configuration;
                        break;
                    }
        }
        return conf;
    }

    static void restoreWifi() {
        if (wifiManager != null) {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            if (configurations != null)
                for (WifiConfiguration config : configurations) {
                        // matches needs the whole string, so only names like ECG-0123456789 (ten
                        // digits after the dash) are disabled.
                        if (config.SSID != null && config.SSID.replace("\"", "").matches("ECG-\\d{10}$"))
                            wifiManager.disableNetwork(config.networkId);
                }
            // Reapplies the statuses saved by connect, then sets the radio back to its earlier
            // state.
            applyNetworkStates();
            if (wifiWasEnabled)
                wifiManager.setWifiEnabled(true);
            else
                wifiManager.setWifiEnabled(false);
            // Cleared so the next enableWifi reads the radio state afresh.
            wifiTurnedOn = false;
        }
    }

    private static void applyNetworkStates() {
        if (wifiManager != null && savedNetworkStates != null && savedNetworkStates.size() != 0) {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            WifiConfiguration conf;
            for (String ssid : savedNetworkStates.keySet())
                if (!TextUtils.isEmpty(ssid))
                    switch (savedNetworkStates.get(ssid)) {
                        case WifiConfiguration.Status.CURRENT:
                        case WifiConfiguration.Status.ENABLED:
                            if (!ssid.matches("ECG-\\d{10}$")) {
                                conf = findConfiguration(configurations, ssid);
                                if (conf != null) {
                                    Log.d("WifiClient", "enable network: " + ssid + " from " + conf.status);
                                    wifiManager.enableNetwork(conf.networkId, false);
                                }
                            }
                            break;
                        case WifiConfiguration.Status.DISABLED:
                            conf = findConfiguration(configurations, ssid);
                            if (conf != null) {
                                Log.d("WifiClient", "disable network: " + ssid + "  from " + conf.status);
                                wifiManager.disableNetwork(conf.networkId);
                            }
                    }
            // Asks the system to reconnect once the statuses have been reapplied.
            wifiManager.reconnect();
        }
    }

    /**
     * A null or empty list leaves any earlier map in place.
     */
    private static void saveNetworkStates() {
        if (wifiManager != null) {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            if (configurations != null && configurations.size() != 0) {
                savedNetworkStates = new HashMap<>();
                for (WifiConfiguration configuration : configurations) {
                    if (configuration.SSID == null)
                        continue;
                    String ssid = configuration.SSID.replace("\"", "");
                    // When several configurations share an SSID, the one marked CURRENT wins;
                    // otherwise the first one seen is kept.
                    if (savedNetworkStates.containsKey(ssid)) {
                        if (configuration.status == WifiConfiguration.Status.CURRENT) {
                            Log.d("WifiClient", "save network: " + ssid + " " + configuration.status + " from " + configuration.status);
                            savedNetworkStates.remove(ssid);
                            savedNetworkStates.put(ssid, configuration.status);
                        }
                    } else {
                        Log.d("WifiClient", "save network: " + ssid + " " + configuration.status);
                        savedNetworkStates.put(ssid, configuration.status);
                    }
                }
            }
        }
    }

    /**
     * Each instance replaces the shared static wifiManager, which the static helpers depend on.
     */
    WifiClientController(Context context) {
        super();
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Shows a progress dialog on the UI thread and waits in the background until connected and
     * until the device shows up in discovery. Then it closes the dialog. Cancelling the dialog
     * cancels the task, which ends both wait loops.
     */
    private class WifiConnectTask extends AsyncTask<Void, String, Void> {
        final ActivityProgressDialog dialog;

        WifiConnectTask() {
            super();
            // Uses the activity that connect stores before it creates this task.
            dialog = new ActivityProgressDialog(activity);
        }

        protected Void doInBackground(Void... args) {
            return waitForConnection(args);
        }

        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(R.string.wifi_client_on);
            dialog.setIcon(R.drawable.wifi_blue);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Ends the waits in waitForConnection.
                    cancel(false);
                    turnOffWifiIfAutoOff(WifiClientController.this.context);
                    if (activity instanceof DeviceListActivity)
                        ((DeviceListActivity) activity).cancelAndFinish();
                }
            });
            dialog.show();
        }

        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * publishProgress is protected in AsyncTask, so the receiver posts through this wrapper.
         * Values reach the dialog on the UI thread through onProgressUpdate.
         */
        void postProgress(String... values) {
            publishProgress(values);
        }

        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            Log.d("WifiConnectTask","progress" + values[0]);
            if (values.length > 0)
                dialog.setMessage(values[0]);
        }

        protected Void waitForConnection(Void... args) {

            Log.d("WifiConnectTask", "wait for connection");

            NetworkInfo.DetailedState readState = getDetailedState();
            NetworkInfo.DetailedState state = readState;

            // Polls every 10 ms. When the state differs from the last one seen, one sleep is
            // skipped, so a burst of changes is followed more closely.
            while (!isConnected() && !isCancelled()) {
                if (readState == state) {
                    SystemClock.sleep(10);
                }
                else {
                    readState = state;
                }
                state = getDetailedState();
            }

            // Dropped once connected, so later network changes stop posting progress to this task.
            unregisterStateReceiver();

            Log.d("WifiConnectTask", "check in list of discovered");
            publishProgress(activity.getString(R.string.wifi_state_discovering));

            boolean found = false;
            // found is set only when the activity is a DeviceListActivity and a discovered device
            // has the target code.
            while (!found && !isCancelled()) {
                SystemClock.sleep(10);
                TreeSet<NetDevice> devices = DeviceDiscovery.getDevices();
                if (activity instanceof DeviceListActivity) {
                    if (devices != null)
                        for (NetDevice device : devices)
                            if (device.code == targetDevice.code) {
                                ((DeviceListActivity) activity).finishWithDevice(device);
                                found = true;
                            }
                }
            }

            Log.d("WifiConnectTask", "found in list of discovered");

            return null;
        }

        /**
         * AsyncTask skips onPostExecute after cancel, so this runs only when the wait ended
         * normally. Unregistering again does no harm because unregisterStateReceiver checks for
         * null.
         */
        protected void handleResult(Void params) {
            super.onPostExecute(params);
            Log.d("WifiConnectTask","onPostExecute");
            unregisterStateReceiver();
            dialog.dismiss();
        }
    }

    private static NetworkInfo.DetailedState getDetailedState() {
        return detailedState;
    }

    private boolean isConnected() {
        return connected;
    }

    private void requestScan() {
        // Locks on the application context, which all instances share, so this check-then-scan
        // cannot interleave with start or stopScanning.
        synchronized (context.getApplicationContext()) {
            if (scanReceiver != null)
                wifiManager.startScan();
        }
    }

    /**
     * The order matters: remember the activity, turn Wi-Fi on, save statuses, disconnect, start
     * the waiting task, reset shared state, register the receiver, then find or add the device
     * network and enable it alone.
     */
    void connect(Activity activity, NetDevice device) {
        this.activity = activity;

        enableWifi();
        // Must come before enableNetwork(…, true) below disables the other networks, so
        // restoreWifi knows which ones to bring back.
        saveNetworkStates();

        wifiManager.disconnect();

        targetDevice = device;

        Log.d("DeviceList", "new WifiConnectTask");
        connectTask = new WifiConnectTask();
        Log.d("DeviceList", "execute WifiConnectTask");
        connectTask.execute();

        Log.d("DeviceList", "call connectDevice");

        // Reset for this attempt so values left over from an earlier connect do not end the new
        // wait.
        connected = false;
        wifiState = NetworkInfo.State.UNKNOWN;
        detailedState = NetworkInfo.DetailedState.IDLE;

        Log.d("WifiClient", "reg connection receiver");
        stateReceiver = new ConnectionStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(stateReceiver, intentFilter);

        // If the short code is ten digits, the SSID fits the ECG- pattern that restoreWifi
        // disables again.
        targetSsid = "ECG-" + device.format(NetDevice.CodeFormat.SHORT);
        String ssid = "\"" + targetSsid + "\"";

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        // Keeps the last configuration with the quoted SSID; -1 means none was found.
        int networkId = -1;
        if (configurations != null)
            for (WifiConfiguration conf : configurations)
                networkId = ssid.equals(conf.SSID) ? conf.networkId : networkId;

        // A new entry is a hidden network that allows open or shared-key auth, with the device's
        // PASS code as WEP key 0.
        if (networkId == -1) {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = ssid;
            conf.hiddenSSID = true;
            conf.status = WifiConfiguration.Status.DISABLED;
            conf.priority = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.wepKeys[0] = "\"" + device.format(NetDevice.CodeFormat.PASS) + "\"";
            conf.wepTxKeyIndex = 0;

            networkId = wifiManager.addNetwork(conf);
        }

        // true disables every other saved network, so the phone stays on the device's network
        // until restoreWifi.
        Log.d("wifi enableNetwork", wifiManager.enableNetwork(networkId, true) ? "ok" : "failed");
        Log.d("wifi reconnect", wifiManager.reconnect() ? "ok" : "failed");
    }

    void startScanning()
    {
        enableWifi();
        synchronized (context.getApplicationContext()) {
            // Registers the receiver only once; repeat calls just request another scan.
            if (scanReceiver == null) {
                scanReceiver = new ScanResultsReceiver();
                context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
        requestScan();
    }

    void stopScanning()
    {
        synchronized (context.getApplicationContext()) {
            if (scanReceiver != null) {
                try {
                    context.unregisterReceiver(scanReceiver);
                }
                catch (IllegalArgumentException e) {

                }
                scanReceiver = null;
            }
        }
    }

    void unregisterStateReceiver() {
        if (stateReceiver != null) {
            try {
                Log.d("WifiClient", "unregister connection receiver");
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }
}
