/*
 * Drives the app end to end under Robolectric, with GraphView's demo data as the signal. demo
 * fills the twelve demo rows, and record presses the main screen's emergency button to open the
 * monitor. start holds two locks so the demo thread cannot draw until the monitor is set up, then
 * waits for the record-ended status bit. Stop and save go through the monitor's item listener, and
 * list, listed and openFromList read the saved recording back through the recording list. Each
 * test calls demo before record whenever it needs a known signal, since the recording takes
 * whatever rows demo left.
 */
package com.bridara.crx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bridara.ui.ContextMenuDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** Recording, saving, replaying and interpreting through the monitor, fed by the demo thread. */
public class DspJobsTest extends AppTest {
	/**
	 * GraphView keeps resizePending in a static field, so each test clears it rather than inherit
	 * what an earlier test left.
	 */
	@Before
	public void resetGraph() throws Exception {
		setStatic(GraphView.class, "resizePending", false);
	}

	/**
	 * Reads a static field by reflection, whatever its access; the null receiver means an instance
	 * field would fail here with NullPointerException.
	 */
	static Object field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Makes the demo data: beats every period samples (none if 0), as in DspNativeTest. */
	static void demo(int period) throws Exception {
		// Each of the 12 rows is replaced with 16001 zeroed samples inside GraphView's own array;
		// with period 0 they stay zero, which the tests use as a flat, no-signal demo.
		short[][] data = (short[][]) field(GraphView.class, "demoData");
		for (int row = 0; row < 12; row++) {
			data[row] = new short[16001];
		}
		if (period > 0) {
			// With period 250 at 500 samples per second this gives 2 beats a second, the 120 bpm
			// the tests expect; R is up to 1000 and T is 0.3 of R, with no hum, wander or noise.
			DspNativeTest.ecg(data, period, 1000, .3, 0, 0, 0);
		}
		// Set last, so the demo is marked loaded only once its rows are filled.
		setStatic(GraphView.class, "demoLoaded", true);
	}

	/**
	 * Polls up to 3000 rounds of 10 ms, running the main looper's queue each round so posted UI
	 * work can land; the final assert turns a timeout or an interrupt into a test failure unless
	 * the condition already holds.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True once bit 0x1000 of GraphView's statusFlags is set; reflection errors become unchecked
	 * so the method fits a BooleanSupplier.
	 */
	static boolean recordEnded() {
		try {
			return ((Integer) field(GraphView.class, "statusFlags") & 0x1000) != 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts a recording and returns what start returned once the record has ended. */
	static <T> T start(Callable<T> start) throws Exception {
		// SystemClock.sleep returns at once here, so the discovery thread's loop would race the
		// clock that times the live heart rate; it waits at its lock meanwhile
		synchronized (field(DeviceDiscovery.class, "LOCK")) {
			T result;
			// the demo thread waits at its first drawn sample until the recording is set up
			synchronized (field(GraphView.class, "drawLock")) {
				result = start.call();
			}
			// Still under DeviceDiscovery's lock, so discovery stays held back for the whole
			// recording, while drawLock is already released and the demo thread can draw.
			waitFor(DspJobsTest::recordEnded);
			return result;
		}
	}

	/** Main screen, emergency button, monitor. */
	static MonitorActivity record() throws Exception {
		// setup runs the full create, start and resume sequence, so the emergency button is live
		// before it is clicked.
		CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		main.findViewById(R.id.menu_emergency).performClick();
		// The intent is built into the monitor inside start, so the monitor's setup happens while
		// drawLock is held.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return start(() -> Robolectric.buildActivity(MonitorActivity.class, intent).setup().get());
	}

	/**
	 * Invokes the monitor's ContextMenuDialog item listener directly with a bare menu item of the
	 * given id, so no dialog needs to be shown first.
	 */
	static void menu(MonitorActivity monitor, int id) {
		((ContextMenuDialog.ItemListener) monitor).onItemSelected(new RoboMenuItem(id), null);
	}

	static void stop(MonitorActivity monitor) {
		menu(monitor, R.id.button_stop);
		// Stopping counts as done once the plot falls back to STATIC, and stopAndSave chooses save
		// only after that.
		waitFor(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
	}

	static void stopAndSave(MonitorActivity monitor) {
		stop(monitor);
		menu(monitor, R.id.button_save);
	}

	static RecordingListActivity list() {
		// The list is filtered by the current patient's serial, so it shows only recordings of
		// CardiaxActivity.patientRecord.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingListActivity.class)
				.putExtra("patient_id", CardiaxActivity.patientRecord.getSerial());
		return Robolectric.buildActivity(RecordingListActivity.class, intent).setup().get();
	}

	/** The length and comment of the patient's only listed recording. */
	static String listed() {
		ListView rows = list().getListView();
		// Exactly one row is required, so a test calling this must have saved exactly one
		// recording for the patient; the text begins with its length, such as 16 sec.
		assertEquals(1, rows.getAdapter().getCount());
		return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.type_entry)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Chooses a monitor menu item, then builds and sets up the activity from the monitor's next
	 * started intent so its views are filled.
	 */
	static <T extends Activity> T screen(MonitorActivity monitor, int item, Class<T> type) {
		menu(monitor, item);
		return Robolectric.buildActivity(type, shadowOf(monitor).getNextStartedActivity()).setup().get();
	}

	@Test
	public void recordSaveAndLoadBack16And32Seconds() throws Exception {
		// Both lengths are recorded from the same demo, so only the length preference differs
		// between the two runs.
		demo(250);
		for (int secs : new int[] {16, 32}) {
			// commit rather than apply, so the preference is written before record opens the
			// monitor that reads it.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("recording_seconds", "sec_" + secs).commit();
			MonitorActivity monitor = record();
			// Max and progress both equal the length in ms, e.g. 16000 for 16 s, so the recording
			// ran to its end.
			assertEquals(secs * 1000, monitor.progressBar.getMax());
			assertEquals(secs * 1000, monitor.progressBar.getProgress());
			stopAndSave(monitor);
			assertTrue(new File(CardiaxActivity.recordStore.getFilePath()).isFile());
			assertTrue(listed().startsWith(secs + " sec"));
			// The first secs * 500 samples of each row (8000 for 16 s) are kept, then the store is
			// zeroed so the comparison below passes only if load fills it again.
			short[][] store = DspNative.channelTable, kept = new short[12][];
			for (int row = 0; row < 12; row++) {
				kept[row] = Arrays.copyOf(store[row], secs * 500);
				Arrays.fill(store[row], (short) 0);
			}
			// A fresh Recording for the same patient reaches the saved file through its date stamp
			// and reads it back.
			Recording loaded = new Recording(CardiaxActivity.patientRecord);
			loaded.parseDateTime(CardiaxActivity.recordStore.getDateStamp());
			loaded.load();
			assertEquals(secs, loaded.seconds);
			for (int row = 0; row < 12; row++) {
				assertArrayEquals(kept[row], Arrays.copyOf(store[row], secs * 500));
			}
			// The last 250 samples of row 1 span one beat period; after sorting, tail[249] is the
			// largest, and above 500 means a peak near ecg's 600 for that row, (1 % 4 + 2) * 1000
			// / 5, survived to the record's end.
			short[] tail = Arrays.copyOfRange(kept[1], secs * 500 - 250, secs * 500);
			Arrays.sort(tail);
			assertTrue(tail[249] > 500);
		}
	}

	@Test
	public void emergencyInDemoModeRecordsSavesAndLists16Seconds() throws Exception {
		// Without a demo call this runs on whatever demo state GraphView has; it checks only that
		// demo mode is on and a 16 s recording is listed.
		stopAndSave(record());
		assertTrue(GraphView.demoMode);
		assertTrue(listed().startsWith("16 sec"));
	}

	/** Opens the patient's recording from the list: the monitor shows it as a static plot. */
	static MonitorActivity openFromList() throws Exception {
		RecordingListActivity list = list();
		// Clicking row 0 starts the monitor on that recording, and the monitor is waited on until
		// it reaches STATIC.
		shadowOf(list.getListView()).performItemClick(0);
		MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		return monitor;
	}

	@Test
	public void storedRecordingShowsRateInterpretationAndParametersOrWhyNot() throws Exception {
		demo(250);
		stopAndSave(record());
		// Zeroing the store and heartRate means every value seen after openFromList comes from
		// loading the saved file.
		for (short[] row : DspNative.channelTable) {
			Arrays.fill(row, (short) 0);
		}
		setStatic(GraphView.class, "heartRate", 0);
		MonitorActivity monitor = openFromList();
		// 120 bpm is the demo's 250-sample period at 500 samples per second: 60 * 500 / 250.
		assertEquals(120, field(GraphView.class, "heartRate"));
		Bitmap plot = (Bitmap) field(GraphView.class, "scrollBitmap");
		int[] pixels = new int[plot.getWidth() * plot.getHeight()];
		plot.getPixels(pixels, 0, plot.getWidth(), 0, 0, plot.getWidth(), plot.getHeight());
		// the amber trace
		assertTrue(Arrays.stream(pixels).filter(p -> Color.red(p) > 200).count() > 1000);
		Activity screen = screen(monitor, R.id.interpret, InterpretActivity.class);
		assertTrue(text(screen, R.id.interpret).startsWith("Heart rate 120 bpm"));
		assertTrue(text(screen, R.id.globalParameters).startsWith("HR 120 bpm"));
		screen = screen(monitor, R.id.parameters, ParametersActivity.class);
		assertTrue(text(screen, R.id.globalParameters).startsWith("HR 120 bpm"));
		// The third line of the parameters text is lead II, split on runs of spaces; its fourth
		// column is expected near 0.6, i.e. 600 / 1000, the peak ecg gives row 1.
		String[] leadII = text(screen, R.id.parameters).split("\n")[2].split(" +");
		assertEquals("II", leadII[0]);
		assertEquals(.6, Double.parseDouble(leadII[3]), .06);

		// With a flat zero demo the saved recording has no signal, so both screens show the same
		// cannot-diagnose text instead of values.
		demo(0);
		stopAndSave(record());
		monitor = openFromList();
		String why = monitor.getString(R.string.diagnosis_cannot, "No signal in the recording");
		assertEquals(why, text(screen(monitor, R.id.interpret, InterpretActivity.class), R.id.interpret));
		assertEquals(why, text(screen(monitor, R.id.parameters, ParametersActivity.class), R.id.parameters));
	}

	@Test
	public void liveHeartRateAndNoSignalWarning() throws Exception {
		demo(250);
		MonitorActivity monitor = record();
		// Read while the first recording is still on screen: the live rate from the beating demo
		// is 120 and no warning is set.
		assertEquals(120, field(GraphView.class, "heartRate"));
		assertNull(field(GraphView.class, "warningText"));
		stop(monitor);
		demo(0);
		// Restarting from the menu happens inside start, so the demo thread again waits for
		// drawLock and the new record is waited on to its end.
		start(() -> {
			menu(monitor, R.id.button_start);
			return null;
		});
		assertEquals(0, field(GraphView.class, "heartRate"));
		// The warning lists eight lead names, then the no-signal message.
		assertEquals("I II V1 V2 V3 V4 V5 V6 " + monitor.getString(R.string.dsp_error_no_signal), field(GraphView.class, "warningText"));
	}
}
