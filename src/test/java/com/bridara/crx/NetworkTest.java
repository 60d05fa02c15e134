/*
 * Drives discovery, the device list, monitor start, hotspot toggling and the status notification
 * through real activities under Robolectric, against an EcgDevice started in-process on the
 * loopback addresses described below. resetNet clears static state that WifiAP, DeviceDiscovery
 * and WifiClientController keep between tests, and stopNet ends the TCP driver thread and the
 * device. Tests steer the app by setting shadow WifiManager state (connection address, SSID, scan
 * results, configured networks) and broadcasting the matching system intents. Helpers build an
 * activity, follow the intent it started next, then wait either with await, which sleeps and
 * advances the main looper for discovery's own thread, or with pump, which runs main-looper tasks
 * one at a time.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ecgdevice.EcgDevice;

/**
 * Discovery, device list, monitor start, hotspot and status notification against the device
 * stand-in. The namespace has two networks on lo, each with the phone's Wi-Fi address first (so
 * probes leave from it) and the stand-in's second: the home network 10.0.0.1/8 and 10.0.0.2/8,
 * the device's network 192.168.111.2/24 and 192.168.111.1/24.
 */
public class NetworkTest extends AppTest {
	/**
	 * The serial is what the device announces, and the two IPs are its addresses on the device's
	 * network and the home network; they must match the addresses listed in the class comment, or
	 * discovery finds nothing.
	 */
	static final String SERIAL = "1224061501", DEVICE_IP = "192.168.111.1", HOME_DEVICE_IP = "10.0.0.2";
	final Application app = RuntimeEnvironment.getApplication();
	final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set by any test that starts the main device so stopNet can stop it; it stays null when no
	 * device was started.
	 */
	EcgDevice device;

	@Before
	public void resetNet() throws Exception {
		// These static fields outlive a single test, so they are cleared first: a cached
		// WifiManager, a scan receiver or a hotspot flag left by an earlier test would leak into
		// this one.
		setStatic(DeviceDiscovery.class, "wifiManager", null);
		setStatic(WifiAP.class, "apEnabled", false);
		setStatic(WifiClientController.class, "scanReceiver", null);
		setStatic(WifiClientController.class, "wifiManager", null);
		setStatic(WifiClientController.class, "wifiTurnedOn", false);
		// Written false before every test so that no earlier test's value carries over.
		prefs.edit().putBoolean("demo_mode", false).commit();
		wifiAddress("192.168.111.2");
	}

	@After
	public void stopNet() throws Exception {
		// Removes the reflective hotspot Method fields installed by the hotspot test, so later
		// tests don't call them.
		setStatic(WifiAP.class, "getWifiApStateMethod", null);
		setStatic(WifiAP.class, "getWifiApConfigMethod", null);
		TcpDriver.stopThread();
		if (device != null)
			device.stop();
		// A destroyed main screen stops discovery; its thread would then spin on the paused clock.
		DeviceDiscovery.setEnabled(true);
	}

	/**
	 * Any code that asks the shadow WifiManager for its connection info gets a WifiInfo carrying
	 * this address, which decides which of the two networks the phone is on.
	 */
	void wifiAddress(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Polls for a few seconds; the clock moves on with real time, as discovery's rounds count it. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 20 ms sleep plus 20 ms of main-looper time, about 4 s in all;
		// moving the looper clock by the same step keeps it in line with the real time that
		// discovery counts.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// Evaluated once more, so false means the condition never held within the limit; a test
		// that asserts false here always waits the full 4 s.
		return done.getAsBoolean();
	}

	/** Runs main-thread tasks one by one: a scan with results posts the next scan at once. */
	static boolean pump(BooleanSupplier done) {
		// Each scan with results posts the next scan at once, so idling until the queue is empty
		// could keep running. Running single tasks stops as soon as the condition holds, with at
		// most 50 tasks.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		return done.getAsBoolean();
	}

	CardiaxActivity main(String mode) {
		// Committed before the build, because setup() runs create, start and resume, and they read
		// the mode.
		prefs.edit().putString("connection_mode", mode).commit();
		return Robolectric.buildActivity(CardiaxActivity.class).setup().get();
	}

	void discover() throws Exception {
		// The device answers on DEVICE_IP. The wait fails the test unless discovery has the serial
		// within await's limit.
		device = EcgDevice.start(DEVICE_IP, 30303, 30303, SERIAL, 60, false);
		assertTrue(await(() -> DeviceDiscovery.findDevice(SERIAL) != null));
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the activity's next started intent, so successive calls see successive starts.
		// The target is checked by class name, then built with that intent so it sees the extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The emergency button starts a recording. */
	MonitorActivity monitor(CardiaxActivity main) {
		main.findViewById(R.id.menu_emergency).performClick();
		return next(main, MonitorActivity.class);
	}

	Notification status() {
		// Notification id 1 from the shadow manager. It is null while none is posted, which the
		// hotspot test relies on after cancelAll.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** Shown prompts that a system setting may stop the app from finding the device. */
	long prompts() {
		String message = app.getString(R.string.system_settings_location_service);
		// getShownDialogs keeps every dialog shown during the test, dismissed ones included, so
		// the count is cumulative; a test that expects 1 after a second try proves no new prompt
		// appeared.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		// Reads a private static field by reflection; the cancel test uses it to fetch the running
		// connection task.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static int icon(Activity main) {
		// The shadow drawable records the resource it was inflated from, so the status icon can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(R.id.wifi_status)).getDrawable()).getCreatedFromResId();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void networkState(NetworkInfo.DetailedState state, NetworkInfo.State general) {
		// A connected Wi-Fi NetworkInfo with the given states, sent as the system's network-state
		// broadcast; the app's receivers see it once the main looper runs.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, general);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	/** Client mode with the phone on another network: auto Wi-Fi on opens the list; a scan. */
	DeviceListActivity clientList(String... ssids) throws Exception {
		wifiAddress("10.0.0.1");
		// With this flag on, the main screen in client mode opens the device list at once, which
		// next() then builds.
		prefs.edit().putBoolean("auto_wifi_on_on_app_start", true).commit();
		DeviceListActivity list = next(main("client"), DeviceListActivity.class);
		ScanResult[] results = new ScanResult[ssids.length];
		for (int i = 0; i < ssids.length; i++)
			results[i] = ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WEP]", -50, 2412);
		shadowOf(wifi).setScanResults(Arrays.asList(results));
		// Tells the app's scan receiver that the results set above are ready.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		return list;
	}

	/** The phone joins the device's network; the connection task then waits for discovery. */
	void connected() throws Exception {
		wifiAddress("192.168.111.2");
		// The SSID is set on the current WifiInfo before the broadcast, so receivers reading it on
		// receipt see the device's network.
		shadowOf(wifi.getConnectionInfo()).setSSID("ECG-" + SERIAL);
		networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void discoveryShowsTheDeviceInTheStatusAndLosesIt() throws Exception {
		CardiaxActivity main = main("client");
		discover();
		// The status text puts a space before the serial; describeDevices uses the same form.
		assertTrue(await(() -> main.getString(R.string.notify_found).equals(status().tickerText)));
		assertEquals(" " + SERIAL, status().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.wifi_blue_ok, icon(main));
		assertEquals(" " + SERIAL, DeviceDiscovery.describeDevices());
		assertEquals(DEVICE_IP, DeviceDiscovery.findDevice(SERIAL).address.getHostAddress());
		assertTrue(DeviceDiscovery.hasReachableDevice());
		// Once the device stops answering, discovery drops it: the status returns to waiting,
		// describeDevices gives null and the icon turns gray.
		device.stop();
		assertTrue(await(() -> main.getString(R.string.notify_waiting).equals(status().tickerText)));
		assertNull(DeviceDiscovery.describeDevices());
		assertEquals(R.drawable.wifi_gray, icon(main));
	}

	@Test
	public void tappingTheStatusOpensBringToFrontWhichFinishes() throws Exception {
		CardiaxActivity main = main("client");
		status().contentIntent.send();
		// The notification's content intent starts BringToFront, which finishes during its own
		// setup.
		assertTrue(next(main, BringToFront.class).isFinishing());
	}

	@Test
	public void monitorRecordsFromTheDeviceFoundForTheModeElseOpensTheList() throws Exception {
		// With a serial assigned and the device found in client mode, the emergency button records
		// directly: no list is opened, no toast is shown, and the TCP driver points at the found
		// address.
		prefs.edit().putString("assigned_serial_number", SERIAL).commit();
		CardiaxActivity main = main("client");
		discover();
		MonitorActivity monitor = monitor(main);
		assertNull(shadowOf(monitor).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(DEVICE_IP, TcpDriver.host.getHostAddress());
		// The mode is read at click time, so the same main screen now opens the device list
		// instead.
		prefs.edit().putString("connection_mode", "wlan").commit();
		next(monitor(main), DeviceListActivity.class);
	}

	@Test
	public void wlanListShowsTheFoundDeviceStoresTheChoiceAndLaterPicksItWithoutTap() throws Exception {
		wifiAddress("10.0.0.1");
		prefs.edit().putString("connection_mode", "wlan").commit();
		ActivityController<CardiaxActivity> home = Robolectric.buildActivity(CardiaxActivity.class).setup();
		CardiaxActivity main = home.get();
		DeviceListActivity list = next(monitor(main), DeviceListActivity.class);
		ListView view = list.getListView();
		assertEquals(0, view.getCount());
		// The phone is on the home network, so the device is found at HOME_DEVICE_IP.
		device = EcgDevice.start(HOME_DEVICE_IP, 30303, 30303, SERIAL, 60, false);
		assertTrue(await(() -> view.getChildCount() == 1));
		// a second device found later, listed first, on the same address with a TCP port of its own
		EcgDevice other = EcgDevice.start(HOME_DEVICE_IP, 30304, 30303, "1224061400", 60, false);
		// Stopped in finally because stopNet stops only the field device.
		try {
			assertTrue(await(() -> view.getChildCount() == 2));
			assertEquals(list.getString(R.string.device_select), list.getTitle().toString());
			assertEquals(R.drawable.wifi_ok, icon(main));
			// The later device is listed first, so the first device is child 1.
			assertEquals(SERIAL, text(view.getChildAt(1), R.id.snum_entry));
			assertEquals(list.getString(R.string.wifi_by_wlan) + " " + HOME_DEVICE_IP, text(view.getChildAt(1), R.id.ip_entry));
			CheckBox always = (CheckBox) list.findViewById(R.id.wifi_always_this);
			assertEquals(View.VISIBLE, always.getVisibility());
			// With "always this" checked, the tap stores the serial as assigned_serial_number and
			// returns the IP as the result.
			always.setChecked(true);
			shadowOf(view).performItemClick(1);
		} finally {
			other.stop();
		}
		assertEquals(SERIAL, prefs.getString("assigned_serial_number", ""));
		assertEquals(HOME_DEVICE_IP, shadowOf(list).getResultIntent().getStringExtra("ip"));
		// Back on the main screen the search starts anew; a recording started at once opens the
		// list, which takes the stored device as soon as it is found again.
		home.pause().resume();
		// The new list finishes without a tap once discovery sees the stored serial again,
		// returning its IP.
		DeviceListActivity again = next(monitor(main), DeviceListActivity.class);
		assertTrue(await(again::isFinishing));
		assertEquals(HOME_DEVICE_IP, shadowOf(again).getResultIntent().getStringExtra("ip"));
	}

	@Test
	public void clientListJoinsTheScannedDeviceAndReturnsItsIp() throws Exception {
		device = EcgDevice.start(DEVICE_IP, 30303, 30303, SERIAL, 60, false);
		// Only the exact "ECG-" plus ten-digit serial is listed; the nine- and eleven-character
		// serials and "Home" are dropped.
		DeviceListActivity list = clientList("ECG-" + SERIAL, "ECG-122406150", "ECG-1224061501x", "Home");
		ListView view = list.getListView();
		assertTrue(pump(() -> view.getCount() == 1));
		View row = view.getAdapter().getView(0, null, view);
		assertEquals(SERIAL, text(row, R.id.snum_entry));
		// Before joining there is no address, so the row shows the scan label followed by an empty
		// IP.
		assertEquals(list.getString(R.string.wifi_by_scan) + " ", text(row, R.id.ip_entry));
		shadowOf(view).performItemClick(0);
		WifiConfiguration conf = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"ECG-" + SERIAL + "\"", conf.SSID);
		// WifiConfiguration keeps keys quoted; the expected key's characters follow the serial's
		// last eight digits in pairs between dots.
		assertEquals("\".24.06.15.01.\"", conf.wepKeys[0]);
		assertTrue(shadowOf(wifi).isNetworkEnabled(conf.networkId));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		networkState(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
		ShadowLooper.idleMainLooper();
		assertEquals(list.getString(R.string.wifi_state_connecting), shadowOf(progress).getMessage().toString());
		// joined to another network, it waits on
		shadowOf(wifi.getConnectionInfo()).setSSID("Home");
		networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		// Joined to a network that is not the device's, the message stays on connecting; this
		// await waits out its full limit.
		assertFalse(await(() -> !list.getString(R.string.wifi_state_connecting).equals(shadowOf(progress).getMessage().toString())));
		connected();
		// On the device's network, the task waits until discovery finds the device, then closes
		// the dialog and returns RESULT_OK with its IP.
		assertTrue(await(() -> !progress.isShowing()));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(DEVICE_IP, shadowOf(list).getResultIntent().getStringExtra("ip"));
	}

	@Test
	public void cancellingTheConnectionEnablesTheKnownNetworkAndReturnsCanceled() throws Exception {
		// A configuration for the device's SSID already exists, so the tap must reuse it instead
		// of adding another.
		WifiConfiguration known = new WifiConfiguration();
		known.SSID = "\"ECG-" + SERIAL + "\"";
		int id = wifi.addNetwork(known);
		// Wi-Fi starts off; the app's auto-on turns it on for the list.
		wifi.setWifiEnabled(false);
		DeviceListActivity list = clientList("ECG-" + SERIAL);
		assertTrue(pump(() -> list.getListView().getCount() == 1));
		shadowOf(list.getListView()).performItemClick(0);
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		// connected, but no device turns up
		connected();
		ShadowLooper.idleMainLooper();
		// Cancelling the progress dialog ends the wait, and the list returns RESULT_CANCELED.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) getStatic(WifiClientController.class, "connectTask");
		// Wi-Fi, off before the app started, is off again once the connection task has finished.
		assertTrue(await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void emptyScanWithLocationOffPromptsOnce() throws Exception {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		// No SSIDs gives an empty scan; the extra broadcast that follows is a second empty scan,
		// which must not prompt again.
		clientList();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(1, prompts());
	}

	@Test
	public void autoSwitchPromptFollowsItsSetting() throws Exception {
		// The system's settings app has the network watchdog and poor network avoidance is on.
		PackageInfo settingsApp = new PackageInfo();
		settingsApp.packageName = "com.android.settings";
		shadowOf(app.getPackageManager()).installPackage(settingsApp);
		// getIdentifier returns 0 for every other name, Android's value for "not found", and every
		// string looks up to the same text.
		ShadowPackageManager.resources.put(settingsApp.packageName, new Resources(app.getAssets(), null, null) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				return name.equals("wifi_watchdog_connectivity_check") ? 1 : 0;
			}

			@Override
			public String getString(int id) {
				return "Check the connection";
			}
		});
		// Poor-network avoidance is on, which together with the watchdog makes the app warn that
		// the phone may switch away from the device's network.
		Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
		wifi.setWifiEnabled(false);
		CardiaxActivity main = main("client");
		MonitorActivity monitor = monitor(main);
		// The prompt stops the monitor from going on, and its positive button turns Wi-Fi on.
		assertEquals(1, prompts());
		assertNull(shadowOf(monitor).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(wifi.isWifiEnabled());
		// With the check off, the monitor opens the list directly and the prompt count stays at 1.
		prefs.edit().putBoolean("check_automatic_network_switch_setting", false).commit();
		next(monitor(main), DeviceListActivity.class);
		assertEquals(1, prompts());
	}

	/**
	 * Shared static config handed to WifiAP through apConfig; the hotspot test sets its SSID.
	 */
	static final WifiConfiguration AP_CONFIG = new WifiConfiguration();

	/** The phone's hotspot calls, which this SDK lacks: our hotspot runs. */
	static int apState() {
		// Static, so Method.invoke ignores whatever receiver WifiAP passes.
		return 13;
	}

	static WifiConfiguration apConfig() {
		return AP_CONFIG;
	}

	@Test
	public void askingOffWhileOurHotspotRunsStartsTheOffToggle() throws Exception {
		CardiaxActivity main = main("hotspot");
		WifiAP hotspot = new WifiAP(main);
		// WifiAP calls these Methods in place of the platform's hotspot calls.
		setStatic(WifiAP.class, "getWifiApStateMethod", NetworkTest.class.getDeclaredMethod("apState"));
		setStatic(WifiAP.class, "getWifiApConfigMethod", NetworkTest.class.getDeclaredMethod("apConfig"));
		AP_CONFIG.SSID = "Mobile-ECG-AP";
		setStatic(WifiAP.class, "apEnabled", true);
		assertTrue(WifiAP.isOurApActive());
		// Switching off the hotspot this app runs shows a progress dialog titled off, which closes
		// when the toggle ends.
		hotspot.setApEnabled(main, false);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.wifi_ap_off), shadowOf(progress).getTitle().toString());
		assertTrue(await(() -> !progress.isShowing()));
	}

	@Test
	public void hotspotButtonTogglesWithFallbacksAndAutoOnOffFollowSettings() throws Exception {
		// auto_ap_on makes setup switch the hotspot on, and auto_ap_off makes destroy switch it
		// off.
		prefs.edit().putString("connection_mode", "hotspot").putBoolean("auto_ap_on", true).putBoolean("auto_ap_off", true).commit();
		ActivityController<CardiaxActivity> controller = Robolectric.buildActivity(CardiaxActivity.class).setup();
		CardiaxActivity main = controller.get();
		assertTrue(WifiAP.isApEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_wifi_hotspot_box).getVisibility());
		// The startup toggle's dialog must close before the button is tapped, and clearing
		// notifications lets the status check below see a fresh post.
		assertTrue(await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		main.findViewById(R.id.menu_wifi_hotspot).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.wifi_ap_on), shadowOf(progress).getTitle().toString());
		// The toggle's end reaches the handler, which posts the status again.
		assertTrue(await(() -> !progress.isShowing() && status() != null));
		// Destroying the main screen with auto_ap_off set turns the hotspot off.
		controller.pause().stop().destroy();
		assertFalse(WifiAP.isApEnabled());
	}
}
