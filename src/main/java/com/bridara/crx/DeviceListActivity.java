/*
 * Lists wifi devices for the user to pick from and returns the chosen one's IP address as the "ip"
 * extra with RESULT_OK. In client mode a WifiClientController scans and feeds the adapter. In the
 * other modes DeviceDiscovery fills it. With the "connect" extra, a device matching the saved
 * serial number is selected automatically on a refresh, and a checkbox lets the user save the
 * pick. Listeners are detached on finish and on destroy.
 */
package com.bridara.crx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bridara.ui.OrientationListActivity;

public class DeviceListActivity extends OrientationListActivity {

	/**
	 * Non-null only in client mode; its presence decides whether a scanned device must be
	 * connected to before finishing.
	 */
	private WifiClientController wifiController = null;
	/**
	 * Parsed from the saved serial number; 0 means none and disables automatic selection.
	 */
	private int savedDeviceId = 0;
	private NetDevice selectedDevice = null;
	private int lastDeviceCount = 0;
	private CheckBox alwaysThisBox = null;
	private boolean connectMode = false;
	private DeviceListAdapter deviceAdapter = null;
	/**
	 * Guards against acting twice, since refreshList can find the saved device on several
	 * refreshes.
	 */
	private boolean selectionMade = false;

	private void useSelectedDevice() {
		if (!selectionMade) {
			Log.d("DeviceList", "selected for use");
			selectionMade = true;
			if (wifiController != null) {
				// A device from a scan goes through wifiController.connect after scanning stops;
				// any other device is returned at once.
				if (selectedDevice.scanned) {
					wifiController.stopScanning();
					wifiController.connect(this, selectedDevice);
				} else {
					finishWithDevice(selectedDevice);
				}
			} else {
				finishWithDevice(selectedDevice);
			}
		}
	}
	
	public void cancelAndFinish() {
		setResult(RESULT_CANCELED, new Intent());
		Log.d("DeviceList", "finish");
		finish();
	}

	/**
	 * Scanning and adapter listeners are detached before the result is set. RESULT_OK is returned
	 * even without an address, only without the "ip" extra.
	 */
	public void finishWithDevice(NetDevice device) {
		Log.d("DeviceList", "stop receivers");
		if (wifiController != null) {
			wifiController.stopScanning();
			wifiController.unregisterStateReceiver();
		}
		WifiClientController.setScanResultsListener(null);
		DeviceDiscovery.setAdapter(null);
		deviceAdapter = null;
		
		Intent result = new Intent();
		if (device != null && device.address != null) {
			Bundle bundle = new Bundle();
			bundle.putString("ip", device.address.getHostAddress());
			result.putExtras(bundle);
		}
		setResult(RESULT_OK, result);
		Log.d("DeviceList", "finish");
		finish();
	}
	
	public void refreshList() {
		if (deviceAdapter != null) {
			// Automatic selection comes first, and its return skips the title update since the
			// screen is finishing.
			if (connectMode && selectedDevice == null && savedDeviceId != 0) {
				NetDevice dev = deviceAdapter.findById(savedDeviceId);
				if (dev != null) {
					selectedDevice = dev;
					useSelectedDevice();
					return;
				}
			}
			int size = deviceAdapter.getCount();
			// The title and checkbox change only when the count moves between zero and non-zero.
			// For example, last 3 and now 0 gives the waiting title; last 0 and now 0 changes
			// nothing.
			if (size == 0) {
				if (lastDeviceCount > 0) { // devices were found last time
					setTitle(R.string.device_waiting);
					if (connectMode) {
						alwaysThisBox.setVisibility(View.GONE);
					}
				}
			} else {
				if (lastDeviceCount == 0) { // devices not found in last attempt
					setTitle(R.string.device_select);
					if (connectMode) {
						alwaysThisBox.setVisibility(View.VISIBLE);
					}
				}
			}
			lastDeviceCount = size;
			if (connectMode && selectedDevice == null && savedDeviceId != 0) {
				NetDevice dev = deviceAdapter.findById(savedDeviceId);
				if (dev != null) {
					selectedDevice = dev;
					useSelectedDevice();
				}			
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Besides the default back handling, scanning stops and wifi may be turned off according
		// to the auto-off setting.
		super.onBackPressed();
		if (wifiController != null) {
			wifiController.stopScanning();
			wifiController.unregisterStateReceiver();
			WifiClientController.turnOffWifiIfAutoOff(getApplicationContext());
		}
	}
	
	@Override
	public void onContentChanged() {
		// setContentView triggers this while deviceAdapter is still null, so the first call in
		// onCreate does nothing; later calls refresh the list.
		super.onContentChanged();
		Log.d("DeviceList", "changed");
		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		lockOrientation();
		
		Window window = getWindow();
		// Window features must be requested before setContentView.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.device_list);
		setTitle(R.string.device_waiting);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.wifi_blue);
		setFinishOnTouchOutside(false);

		connectMode = getIntent().getBooleanExtra("connect", false);
		alwaysThisBox = findViewById(R.id.wifi_always_this);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String assignedSn = settings.getString("assigned_serial_number", "");
		// In connect mode with no saved serial, savedDeviceId stays 0, so the user must pick and
		// may tick the checkbox.
		if (!connectMode || assignedSn.length() != 0) {
			savedDeviceId = NetDevice.parseCode(assignedSn);
			alwaysThisBox.setVisibility(View.GONE);
		}
		
		String mode = settings.getString("connection_mode", "client");
		if (mode.equals("client")) {
			deviceAdapter = new DeviceListAdapter(this, true);
			wifiController = new WifiClientController(getApplicationContext());
		} else {
			deviceAdapter = new DeviceListAdapter(this, false);
			DeviceDiscovery.setAdapter(deviceAdapter);
		}
		setListAdapter(deviceAdapter);
		if (wifiController != null) {
			// The listener is attached before scanning starts so that the first results reach the
			// adapter.
			WifiClientController.setScanResultsListener(deviceAdapter);
			wifiController.startScanning();
		}
		
		refreshList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wifiController != null) {
			wifiController.stopScanning();
			wifiController.unregisterStateReceiver();
			WifiClientController.setScanResultsListener(null);
		}
		DeviceDiscovery.setAdapter(null);
		unlockOrientation();
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		selectedDevice = deviceAdapter.getDevice(position);
		// Outside connect mode every pick is saved; in connect mode only when the checkbox is
		// ticked.
		if (!connectMode || alwaysThisBox.isChecked()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("assigned_serial_number", selectedDevice.format(NetDevice.CodeFormat.SHORT));
			edit.apply();
		}
		if (connectMode) {
			useSelectedDevice();
		} else {
			finishWithDevice(selectedDevice);
		}
	}
}
