/*
 * Main screen that loads the native "crx" library, derives version info and wires its buttons to
 * the other activities. It keeps an ongoing notification and a wifi icon in step with device
 * discovery and hotspot state. Static fields (notification manager, hotspot, patient record,
 * patient order, version) outlive each instance. onCreate must set the bitmaps and
 * notificationManager before onStart calls updateStatus, which does nothing while the manager is
 * null. onDestroy clears the manager, stops discovery and applies the exit wifi settings. onStart
 * also prepares storage, triggers a recording rescan when needed and deletes temp files older than
 * a day.
 */
package com.bridara.crx;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridara.ui.ContextMenuDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardiaxActivity extends Activity implements ContextMenuDialog.ItemListener {
	
	static {
		// Runs once when the class loads, before any instance exists. If the library is missing,
		// loading throws UnsatisfiedLinkError.
		System.loadLibrary("crx");
	}
	
	/**
	 * Version code packed one decimal digit per hex nibble; it is set in onCreate.
	 */
	static int encodedVersion;
	/**
	 * Assigned only in onCreate, so it is read by AboutActivity only after this activity has been
	 * created.
	 */
	static String versionName;

	/**
	 * Index of the saved "patient_order" value within settings_patient_order_values. It stays 0
	 * when no entry matches.
	 */
	static int patientOrder = 0;

	private static Bitmap logoBitmap, logoOkBitmap;
	private static NotificationManager notificationManager = null;
	private static WifiAP wifiHotspot = null;

	/**
	 * Static so it outlives the activity. The emergency button replaces it with a fresh record,
	 * and onActivityResult reads its name.
	 */
	static PetRecord patientRecord = new PetRecord();
	static final Recording recordStore = new Recording(patientRecord); 
	
	/**
	 * One instance is registered for AP-state, network-state and connectivity broadcasts. Any of
	 * these asks discovery to refresh and redraws the status.
	 */
	public class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DeviceDiscovery.requestRefresh();
			updateStatus(CardiaxActivity.this);
		}
	}
	
	private WifiStateReceiver wifiStateReceiver = null;
	private ActivityHandler wifiEventListener = null;
	
	/**
	 * devicesFound is true when some device is described. Our own active
	 * hotspot gives blue or blue_ok. Any other enabled hotspot gives gray. With no hotspot, client
	 * mode with a reachable device gives blue_ok. Non-client mode with none reachable gives
	 * wifi_ok. Every other case is gray.
	 */
	private static int chooseWifiIcon(boolean devicesFound, boolean clientMode) {
		if (WifiAP.isApEnabled()) {
			if (WifiAP.isOurApActive()) {
				if (devicesFound) {
					return R.drawable.wifi_blue_ok;
				} else {
					return R.drawable.wifi_blue;
				}
			}
		} else if (devicesFound) {
			// Reachability is only consulted when no access point is enabled and some device was
			// described.
			boolean found = DeviceDiscovery.hasReachableDevice();
			if (clientMode && found) {
				return R.drawable.wifi_blue_ok;
			}
			if ((!clientMode) && (!found)) {
				return R.drawable.wifi_ok;
			}
		}
		return R.drawable.wifi_gray;
	}
	
	/**
	 * Rebuilds the whole notification on every call from the current discovery description. It
	 * does nothing before onCreate sets the manager or after onDestroy clears it, and that
	 * includes the icon and button updates below.
	 */
	public static void updateStatus(Activity activity) {
		if (notificationManager != null) {
			Intent resultIntent = new Intent(activity, BringToFront.class);
			resultIntent.setAction(Intent.ACTION_VIEW);
			resultIntent.setClassName("com.bridara.crx", "com.bridara.crx.BringToFront");
			// FLAG_UPDATE_CURRENT reuses the request-code-0 pending intent and refreshes its
			// contents instead of creating a new one each call.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(activity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String devices = DeviceDiscovery.describeDevices();
			// A null description means no device is known. The mode preference defaults to
			// "client" when it is unset.
			int icon = chooseWifiIcon(devices != null, PreferenceManager.getDefaultSharedPreferences(activity).getString("connection_mode", "client").equals("client"));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
			if (devices == null) {
				builder.setTicker(activity.getString(R.string.notify_waiting));
				devices = activity.getString(R.string.notify_not_found_waiting);
				builder.setLargeIcon(logoBitmap);
				builder.setSmallIcon(R.drawable.notify);
			} else {
				builder.setTicker(activity.getString(R.string.notify_found));
				builder.setLargeIcon(logoOkBitmap);
				builder.setSmallIcon(R.drawable.notify_ok);
			}
			builder.setContentTitle(activity.getString(R.string.notify_mobile_ecg));
			builder.setContentText(devices);
			builder.setOngoing(true);
			builder.setContentIntent(resultPendingIntent);
			// The fixed id 1 makes each call replace the same ongoing notification; cancelAll in
			// onDestroy removes it.
			notificationManager.notify(1, builder.build());
			
			// The caller may be any activity, so the wifi_status view can be absent; the icon is
			// then simply not drawn.
			View imageView = activity.findViewById(R.id.wifi_status);
			if (imageView != null) {
				((ImageView) imageView).setImageResource(icon);
			}
			updateHotspotButton(activity);
		}
	}
	
	private static void updateHotspotButton(Activity activity) {
		Button hotspotButton = (Button) activity.findViewById(R.id.menu_wifi_hotspot);
		if (hotspotButton != null) {
			// The label offers the opposite of the current state: "off" while our own AP is
			// active.
			hotspotButton.setText(((WifiAP.isOurApActive()) ? R.string.wifi_ap_off : R.string.wifi_ap_on));
		}
	}
	
	@Override
	public void onItemSelected(MenuItem menuItem, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the settings item is acted on; every other item is ignored.
		switch (menuItem.getItemId()) {
		case R.id.settings:
			Intent settingsActivity = new Intent();
			settingsActivity.setClass(this, SettingsActivity.class);
			settingsActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(settingsActivity);
			break;
		default:
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 comes from the add-patient button. On RESULT_OK the patient list opens,
		// given the name of the current patientRecord.
		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Intent patientListActivity = new Intent();
						patientListActivity.setClass(this, PatientListActivity.class);
						patientListActivity.putExtra("patientName", patientRecord.getName());
						patientListActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(patientListActivity);
						break;
				}
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crx);
		logoOkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crx_ok);
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// pack the decimal digits of versionCode into hex nibbles
			int code = packageInfo.versionCode;
			// Decimal digits of versionCode, e.g. 123: major 1, minor 12 - 10 = 2, build 123 - 120
			// = 3, giving 0x1000 + 0x200 + 0x30 = 0x1230. Codes of 1000 or more give a major part
			// wider than one digit.
			int major = code / 100;
			int minor = code / 10 - (code / 100) * 10;
			int build = code - (code / 10) * 10;
			encodedVersion = major * 0x1000 + minor * 0x100 + build * 0x10;
			versionName = getString(R.string.app_version) + " " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		TextView textAppName = (TextView) findViewById(R.id.app_name);
		textAppName.setText(getString(R.string.app_name));

		TextView textAppVersion = (TextView) findViewById(R.id.app_version);
		textAppVersion.setText(versionName);

		LinearLayout headerFrame = (LinearLayout) findViewById(R.id.app_header);
		// Tapping the header opens the about screen, the same as the menu key.
		headerFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent aboutActivity = new Intent();
				aboutActivity.setClass(CardiaxActivity.this, AboutActivity.class);
				aboutActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(aboutActivity);				
			}
		});
		
		Button buttonTestSignalOff = (Button) findViewById(R.id.test_signal_off);
		buttonTestSignalOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// reset test settings and toggle test mode
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("test_signal", false);
				edit.putBoolean("no_rc_filter", false);
				edit.putBoolean("no_sin_filter", false);
				edit.putBoolean("no_spline_filter", false);
				edit.putBoolean("test_mode", !settings.getBoolean("test_mode", false));
				edit.apply();
				
				// The box is only shown while test_mode is true (see onStart), so the toggle above
				// switches it off and the box is hidden without waiting for the next onStart.
				findViewById(R.id.test_signal_box).setVisibility(View.GONE);
			}
		});
		
		Button buttonPatientList = (Button) findViewById(R.id.menu_patient_list);
		buttonPatientList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent patientListActivity = new Intent();
				patientListActivity.setClass(CardiaxActivity.this, PatientListActivity.class);
				patientListActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(patientListActivity);				
			}
		});
		
		Button buttonPatientAdd = (Button) findViewById(R.id.menu_patient_add);
		buttonPatientAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent patientEditActivity = new Intent();
				patientEditActivity.setClass(CardiaxActivity.this, PatientEditActivity.class);
				patientEditActivity.putExtra("new", true);
				patientEditActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 1 is matched in onActivityResult to open the patient list after a
				// successful add.
				startActivityForResult(patientEditActivity, 1);				
			}
		});
		
		Button buttonSettings = (Button) findViewById(R.id.menu_settings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent settingsActivity = new Intent();
				settingsActivity.setClass(CardiaxActivity.this, SettingsActivity.class);
				// Only this path passes enable_demo_mode; the context-menu settings item starts
				// SettingsActivity without it.
				settingsActivity.putExtra("enable_demo_mode", true);
				settingsActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(settingsActivity);				
			}
		});

		Button buttonWifiAp = (Button) findViewById(R.id.menu_wifi_hotspot);
		buttonWifiAp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The hotspot helper is created lazily and kept in a static field, so later
				// instances and onDestroy reuse the same object.
				if (wifiHotspot == null) {
					wifiHotspot = new WifiAP(CardiaxActivity.this);
				}
				wifiHotspot.startAp(CardiaxActivity.this);
			}
		});

		Button buttonEmergency = (Button) findViewById(R.id.menu_emergency);
		buttonEmergency.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Starts recording at once for an unnamed patient. The name is the current time
				// with a leading space, and the chip number is the 12-digit yyyyMMddHHmm stamp.
				patientRecord = new PetRecord();
				Date date = new Date();
				SimpleDateFormat timeFormat = new SimpleDateFormat(" yyyy-MM-dd HH:mm");
				patientRecord.setName(timeFormat.format(date));
				SimpleDateFormat idFormat = new SimpleDateFormat("yyyyMMddHHmm");
				patientRecord.setChipNumber(idFormat.format(date));
				Intent monitorActivity = new Intent();
				monitorActivity.setClass(CardiaxActivity.this, MonitorActivity.class);
				monitorActivity.putExtra("start_mode", "record");
				monitorActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(monitorActivity);				
			}
		});

		if (notificationManager == null) {
			// Set here so that updateStatus, called from onStart and the receiver, has a manager
			// to post to.
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (wifiStateReceiver == null) {
			wifiStateReceiver = new WifiStateReceiver();
		}
		// The same receiver is registered for three filters; the single unregisterReceiver in
		// onDestroy removes all three registrations.
		registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
		registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		registerReceiver(wifiStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mode = settings.getString("connection_mode", "client");
		// The AP is only switched on automatically in hotspot mode when auto_ap_on is set; it
		// defaults to false.
		if (mode.equals("hotspot") && settings.getBoolean("auto_ap_on", false)) {
			if (wifiHotspot == null) {
				wifiHotspot = new WifiAP(this);
			}
			wifiHotspot.setApEnabled(this, true);
		}
		if (mode.equals("client") && settings.getBoolean("auto_wifi_on_on_app_start", false)) {
			try {
				Intent deviceActivity = new Intent(this, DeviceListActivity.class);
				deviceActivity.putExtra("connect", true);
				// Opens the device picker with request code 2 and connect mode on, so a saved
				// device can be chosen automatically.
				startActivityForResult(deviceActivity, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Reset first so a value missing from the array falls back to index 0.
		patientOrder = 0;
		String order = settings.getString("patient_order", "name");
		int k;
		String[] items = getResources().getStringArray(R.array.settings_patient_order_values);
		for (k = 0; k < items.length; k++) {
			if (items[k].equals(order)) {
				patientOrder = k;
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (wifiStateReceiver != null) {
			unregisterReceiver(wifiStateReceiver);
		}
		if (notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		// Discovery is switched off here and on again in onStart.
		DeviceDiscovery.setEnabled(false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mode = settings.getString("connection_mode", "client");
		if (mode.equals("hotspot")) {
			// auto_ap_off defaults to true, unlike auto_ap_on, so the AP is turned off on exit
			// unless the user opts out.
			if (settings.getBoolean("auto_ap_off", true) && wifiHotspot != null) {
				wifiHotspot.setApEnabled(this, false);
			}
		} else if (mode.equals("client")) {
			if (settings.getBoolean("auto_wifi_off_on_app_exit", false)) {
				WifiClientController.restoreWifi();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// handled becomes true only for the menu key. For the back key the activity finishes and
		// super.onKeyDown still runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent aboutActivity = new Intent();
			aboutActivity.setClass(this, AboutActivity.class);
			aboutActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(aboutActivity);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The discovered devices are cleared on every resume, so the list is rebuilt from fresh
		// discovery results.
		DeviceDiscovery.clearDevices();
		String mode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("connection_mode", "client");
		if (mode.equals("hotspot")) {
			findViewById(R.id.menu_wifi_hotspot_box).setVisibility(View.VISIBLE);
		} else {
			// Outside hotspot mode our own AP is switched off and the hotspot button hidden.
			if (wifiHotspot != null) {
				wifiHotspot.setApEnabled(this, false);
			}
			findViewById(R.id.menu_wifi_hotspot_box).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (wifiEventListener == null) {
			wifiEventListener = new ActivityHandler(this);
		}
		// The handler is installed before discovery starts, so early discovery events have
		// somewhere to go.
		DeviceDiscovery.setHandler(wifiEventListener);
		DeviceDiscovery.startDiscovery(this);
		DeviceDiscovery.setEnabled(true);
		WifiAP.setHandler(wifiEventListener);
		updateStatus(this);
		// Called again separately because updateStatus skips the button whenever the notification
		// manager is null.
		updateHotspotButton(this);
		
		TextView warningDemo = (TextView) findViewById(R.id.demo_mode);
		// demo_mode defaults to true, so the warning shows until the user turns it off.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("demo_mode", true)) {
			warningDemo.setText(R.string.warning_demo_mode);
			warningDemo.setVisibility(View.VISIBLE);
		} else {
			warningDemo.setVisibility(View.GONE);
		}
		
		TextView textTest = (TextView) findViewById(R.id.test_signal);
		View testBox = findViewById(R.id.test_signal_box);
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("test_mode", false)) {
			textTest.setText(R.string.warning_test_signal);
			testBox.setVisibility(View.VISIBLE);
		} else {
			testBox.setVisibility(View.GONE);
		}

		// A missing base directory is taken as a first run: it is created and the demo recordings
		// are copied in, only then.
		File base = new File(StoragePaths.getBaseDir());
		if (!base.exists()) {
			base.mkdirs();
			DemoRecordingCopier.copyDemoRecordings(this);
		}
		
		final File scanFile = new File(StoragePaths.getBaseDir() + File.separator + "scan.req");
		// ensureOpen returning true forces a rescan even without the scan.req marker, and the
		// created flag is cleared afterwards.
		boolean force = DbHelper.ensureOpen(this);
		if (scanFile.exists() || force) {
			new RecordingScanner(this, false);
			DbHelper.setCreated(false);
		 }
		
		String oldPath = StoragePaths.getTempDir();
		File old = new File(oldPath);
		File[] tempFiles = old.listFiles();
		// listFiles returns null when the temp directory does not exist, so nothing is pruned
		// then.
		if (tempFiles != null) {
			long age;
			for (int k = 0; k < tempFiles.length; k++) {
				age = System.currentTimeMillis() - tempFiles[k].lastModified();
				// 24 * 60 * 60 * 1000 = 86,400,000 ms. A file last changed 25 hours ago
				// (90,000,000 ms) is deleted; one from 23 hours ago is kept.
				if (age > (24 * 60 * 60 * 1000)) {// 1 DAY
					tempFiles[k].delete();
				}
			}
		}
	}
}
