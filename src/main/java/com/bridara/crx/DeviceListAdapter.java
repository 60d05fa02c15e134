/*
 * Supplies list rows for devices found two ways: Wi-Fi scan results whose SSID names a device, and
 * UDP discovery results pushed by DeviceDiscovery from its background thread. Each source keeps
 * its own cached set, and a new result replaces the devices array only when it differs from that
 * cache, after which the activity list is refreshed on the UI thread. In apMode discovery updates
 * are ignored. Rows show the short device code, how the device was reached and its address.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.TreeSet;

class DeviceListAdapter extends BaseAdapter implements ActivityIntListener {
    private final LayoutInflater inflater;
    /**
     * Backing array for every position-based method; either update path replaces it whole, so scan
     * and discovery results overwrite each other.
     */
    private NetDevice[] devices = new NetDevice[0];
    private final DeviceListActivity activity;


    // Cached lists for the two modes.
    private TreeSet<NetDevice> scannedDevices = new TreeSet<>();
    private TreeSet<NetDevice> apDevices = new TreeSet<>();
    private boolean apMode = false;
    /**
     * Makes the location check run at most once, on the first empty or missing scan result.
     */
    private boolean discoveryStarted = false;

    DeviceListAdapter(final DeviceListActivity activity, boolean apMode) {
        super();
        this.activity = activity;
        this.apMode = apMode;
        this.inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Seeds the rows with a snapshot of the currently published discovery set.
        TreeSet<NetDevice> tempDevices = DeviceDiscovery.getDevices();
        if(tempDevices != null)
        {
            devices = tempDevices.toArray(new NetDevice[tempDevices.size()]);
        }
        else
            devices = new NetDevice[0];

    }

    public NetDevice getDevice(int i) {
        return devices[i];
    }

    @Override
    public void dispatchActivityEvent(final Activity activity, final int evtType) {
    }

    void updateFromScan(List<ScanResult> scanResults) {
        // Empty or null results leave the rows unchanged; the first such call starts
        // LocationChecker.
        if (scanResults == null || scanResults.size() == 0) {
            if (!discoveryStarted) {
                discoveryStarted = true;
                new LocationChecker().checkLocationService(activity, this);
            }
            return;
        }
        // Only changed results are published, which reduces the number of
        // onChanged() calls.
        TreeSet<NetDevice> newDevices = new TreeSet<>();
        for (final ScanResult result: scanResults) {
            // matches needs the whole SSID to fit, so "ECG-0123456789" passes and substring(4)
            // keeps "0123456789" as the serial.
            if (!result.SSID.matches("ECG-\\d{10}$")) // ECG- followed by ten digits
                continue;
            newDevices.add(new NetDevice(true, false, null,
                    result.SSID.substring(4)));
        }
        if (!newDevices.equals(scannedDevices)) {
            scannedDevices = newDevices;
            int nDevices = scannedDevices.size();
            NetDevice[] arrayDevices = null;
            if(scannedDevices != null)
                arrayDevices = scannedDevices.toArray(new NetDevice[nDevices]);
            if(arrayDevices != null)
                devices = arrayDevices;
            // Both refresh and notifyDataSetChanged touch views, so they are posted to the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    DeviceListAdapter.this.activity.refreshList();
                    DeviceListAdapter.this.notifyDataSetChanged();
                }
            });
        }

    }

    void updateFromDiscovery(final TreeSet<NetDevice> newDevices)
    {
        if (apMode)
            return;  // Ignore discoveries during an ap_mode scan.

        // Don't update if both sets are the same
        if (newDevices.equals(apDevices))
            return;

        // Copied because DeviceDiscovery clears and reuses the set it passes in.
        apDevices = new TreeSet<>(newDevices);
        int nDevices = apDevices.size();

        NetDevice[] arrayDevices = null;
        if(apDevices != null)
            arrayDevices = apDevices.toArray(new NetDevice[nDevices]);
        if(arrayDevices != null)
            devices = arrayDevices;

        // Update UI elements on main thread
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DeviceListAdapter.this.activity.refreshList();
                DeviceListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Linear search of the current rows; returns null when no row has the code.
     */
    NetDevice findById(int code) {
        NetDevice result = null;
        for (final NetDevice device: devices) {
            if (device.code == code) {
                result = device;
                break;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return devices.length;
    }

    @Override
    public Object getItem(final int i) {
        return getDevice(i);
    }

    @Override
    public long getItemId(final int i) {
        // The device code doubles as the stable row id.
        return devices[i].code;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup parent) {
        // Recycles the given row when present, inflating device_list_item otherwise.
        LinearLayout layout = view != null ?
                (LinearLayout) view :
                (LinearLayout) inflater.inflate(
                        R.layout.device_list_item, parent, false
                );
        final NetDevice device = devices[i];
        final TextView snumView = layout.findViewById(R.id.snum_entry);
        final TextView ipView = layout.findViewById(R.id.ip_entry);

        String snum = device.format(NetDevice.CodeFormat.SHORT);
        snumView.setText(snum);

        String wifiMode = "";
        // Scanned devices are labelled as found by scan; others as by AP when
        // WifiAP.isOurApActive() is true, else by WLAN. Scanned devices carry no address, so their
        // row shows only the label and a trailing space.
        wifiMode += device.scanned?activity.getString(R.string.wifi_by_scan):
                WifiAP.isOurApActive()?activity.getString(R.string.wifi_by_ap):
                        activity.getString(R.string.wifi_by_wlan);
        wifiMode += " ";
        String address = device.address != null ?device.address.getHostAddress():"";
        wifiMode += address;

        ipView.setText(wifiMode);

        return layout;
    }
}
