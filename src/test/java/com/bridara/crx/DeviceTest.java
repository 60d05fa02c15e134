/*
 * Runs the app's device jobs against an EcgDevice served on this machine, through the real
 * TcpDriver socket and the real activities. It idles the Robolectric main looper while background
 * threads talk to the device. DemoModeTest also uses the static helpers next and until. Every test
 * ends in stopDevice, which stops recording, the TCP thread and the device.
 */
package com.bridara.crx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import ecgdevice.EcgDevice;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Jobs with the device stand-in, reached at this machine's address through the device list. */
public class DeviceTest extends AppTest {
	private EcgDevice device;

	/**
	 * Runs after failures too; device stays null in the test that starts no device.
	 */
	@After
	public void stopDevice() {
		GraphView.stopRecording();
		GraphView.release();
		TcpDriver.stopThread();
		if (device != null)
			device.stop();
	}

	/**
	 * Each call takes the oldest started intent not yet taken, so calls must follow the order the
	 * activities were started; setup then runs the new activity to resumed.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Idles the main looper every 20 ms for the given wall time, so callbacks posted by the TCP
	 * thread, such as startMonitoring, run while that thread keeps working.
	 */
	static void waitFor(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 300 times with 100 ms waits, about 30 s in all, and returns quietly if the
	 * condition never holds, so callers assert the state themselves.
	 */
	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			waitFor(100);
	}

	/**
	 * Pass null as owner for a static field.
	 */
	static Object get(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Answers the DeviceListActivity the activity started, as the list does when a device is tapped. */
	static void chooseDevice(Activity activity) {
		// The activity must have asked for a device with startActivityForResult.
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		// Loopback reaches the device, which startDevice opens on all local interfaces.
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
				new Intent().putExtra("ip", InetAddress.getLoopbackAddress().getHostAddress()));
	}

	/** Taps the plot and picks the item from the monitor's menu. */
	static void menu(MonitorActivity monitor, int id) {
		monitor.findViewById(R.id.graph).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// Clicks each item with that id; an id that is not in the menu clicks nothing and raises
		// no error.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemId(i) == id)
				shadowOf(dialog).clickOnItem(i);
	}

	/** Demo mode off, the main screen's emergency button: the monitor asks for a device. */
	static MonitorActivity monitor(boolean testSignal) {
		// commit writes synchronously, so the preferences are stored before main is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("demo_mode", false).putBoolean("test_signal", testSignal).commit();
		CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		main.findViewById(R.id.menu_emergency).performClick();
		return next(main, MonitorActivity.class);
	}

	private void startDevice(boolean apMode) throws Exception {
		// The tests expect a heart rate of 120 and profile 0 named ECG- plus this serial, both
		// taken from these arguments.
		device = EcgDevice.start("0.0.0.0", TcpDriver.PORT, 0, "1224061501", 120, apMode);
	}

	@Test
	public void recordingFromTheDeviceIsSavedWithItsSerial() throws Exception {
		startDevice(false);
		MonitorActivity monitor = monitor(false);
		chooseDevice(monitor);
		// One second of streaming should put the plot in record mode and draw something, so the
		// record bitmap differs from the static one.
		waitFor(1000);
		assertEquals(GraphView.DisplayMode.RECORD, GraphView.displayMode);
		Bitmap plot = (Bitmap) get(GraphView.class, null, "recordBitmap");
		assertFalse(plot.sameAs((Bitmap) get(GraphView.class, null, "staticBitmap")));
		waitFor(5000);
		assertEquals(120, get(GraphView.class, null, "heartRate"));
		until(GraphView::isRecordComplete);
		// The full progress value matches the 16 seconds that the saved file reports below.
		assertEquals(16000, monitor.progressBar.getProgress());
		// Stop and save are picked from the plot's menu, as a user would pick them.
		menu(monitor, R.id.button_stop);
		until(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		assertEquals(GraphView.DisplayMode.STATIC, GraphView.displayMode);
		assertEquals(120, get(GraphView.class, null, "heartRate"));
		menu(monitor, R.id.button_save);
		Recording saved = new Recording();
		// recordStore points at the file that the save just wrote.
		saved.readStream(new FileInputStream(CardiaxActivity.recordStore.getFilePath()), false);
		assertEquals(16, saved.seconds);
		// The saved session number must equal the device's code, which is the value TcpDriver
		// keeps as serialNum.
		assertEquals(device.code, get(Recording.class, saved, "sessionNumber"));
	}

	@Test
	public void testSignalSettingRecordsTheTestPattern() throws Exception {
		startDevice(false);
		MonitorActivity monitor = monitor(true);
		chooseDevice(monitor);
		// Waits for 3000 of progress before summing the first 1000 values of each row.
		until(() -> monitor.progressBar.getProgress() >= 3000);
		// 1 mV, 1 Hz square wave: two seconds hold half a second of 1000 uV per second
		for (int row : new int[] { 0, 1, 6, 7, 8, 9, 10, 11 }) {
			long sum = 0;
			for (int i = 0; i < 1000; i++)
				sum += DspNative.channelTable[row][i];
			// With half of 1000 values at 1000 and half at 0, the sum is 500 × 1000 = 500000; rows
			// 2 to 5 are not checked.
			assertEquals(500000, sum);
		}
	}

	@Test
	public void noDeviceAtTheAddressKeepsTheMonitorMode() throws Exception {
		// No device was started, so the connection to loopback is refused.
		MonitorActivity monitor = monitor(false);
		GraphView.DisplayMode mode = GraphView.displayMode;
		chooseDevice(monitor);
		waitFor(200);
		// The toast reports the missing device, and the display mode stays as it was.
		assertEquals(monitor.getString(R.string.msg_device_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(mode, GraphView.displayMode);
	}

	private static View slot(Activity profiles, int id, int field) {
		return profiles.findViewById(id).findViewById(field);
	}

	private static String text(Activity profiles, int id, int field) {
		return ((TextView) slot(profiles, id, field)).getText().toString();
	}

	@Test
	public void profilesAreReadEditedSentAndReadBack() throws Exception {
		// apMode is true here; the last part restarts the device with false and finds profiles 0
		// and 1 hidden.
		startDevice(true);
		CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		main.findViewById(R.id.menu_settings).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		settings.findPreference("profiles").performClick(settings.getPreferenceScreen());
		ProfileActivity profiles = next(settings, ProfileActivity.class);
		View send = profiles.findViewById(R.id.send_profile);
		// Send stays disabled until the profiles have been read from a device.
		assertFalse(send.isEnabled());
		chooseDevice(profiles);
		until(send::isEnabled);
		assertTrue(send.isEnabled());
		assertEquals(View.VISIBLE, profiles.findViewById(R.id.profile_1).getVisibility());
		assertEquals("ECG-1224061501", text(profiles, R.id.profile_0, R.id.name));
		((TextView) slot(profiles, R.id.profile_2, R.id.name)).setText("Clinic");
		((TextView) slot(profiles, R.id.profile_2, R.id.pass)).setText("secret");
		((CheckBox) slot(profiles, R.id.profile_4, R.id.check)).setChecked(true);
		send.performClick();
		// Every send and every read asks for a device again, and each request is answered here.
		chooseDevice(profiles);
		waitFor(1000);
		((TextView) slot(profiles, R.id.profile_2, R.id.name)).setText("");
		((CheckBox) slot(profiles, R.id.profile_4, R.id.check)).setChecked(false);
		// The local edits are undone first, so the values read below must come from the device.
		profiles.findViewById(R.id.read_profile).performClick();
		chooseDevice(profiles);
		waitFor(1000);
		assertEquals("Clinic", text(profiles, R.id.profile_2, R.id.name));
		assertEquals("secret", text(profiles, R.id.profile_2, R.id.pass));
		assertTrue(((CheckBox) slot(profiles, R.id.profile_4, R.id.check)).isChecked());
		assertEquals("ECG-1224061501", text(profiles, R.id.profile_0, R.id.name));
		// a shorter name with a leading space and no password read back as sent, trimmed
		((TextView) slot(profiles, R.id.profile_2, R.id.name)).setText(" Cl");
		((TextView) slot(profiles, R.id.profile_2, R.id.pass)).setText("");
		send.performClick();
		chooseDevice(profiles);
		waitFor(1000);
		profiles.findViewById(R.id.read_profile).performClick();
		chooseDevice(profiles);
		waitFor(1000);
		assertEquals("Cl", text(profiles, R.id.profile_2, R.id.name));
		assertEquals("", text(profiles, R.id.profile_2, R.id.pass));

		// Restarts the device on the same port in the other mode.
		device.stop();
		startDevice(false);
		profiles.findViewById(R.id.read_profile).performClick();
		chooseDevice(profiles);
		waitFor(1000);
		assertEquals(View.GONE, profiles.findViewById(R.id.profile_0).getVisibility());
		assertEquals(View.GONE, profiles.findViewById(R.id.profile_1).getVisibility());
	}
}
