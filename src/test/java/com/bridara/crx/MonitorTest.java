/*
 * Drives MonitorActivity through Robolectric in both its modes: a live recording opened from the
 * emergency button, and a static plot of the 16 s recording that storeRecording builds and
 * openStatic opens. Helpers build touch events, tap the plot to open its menu dialog, read the
 * item titles and click one by title. await polls the main looper until a condition holds.
 * MonitorActivity's started and saved flags are reset before each test, and each test tears down
 * its activity through close or the controller's lifecycle.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class MonitorTest extends AppTest {
	@Before
	public void resetMonitor() throws Exception {
		// Both flags are static, so they are cleared before every test;
		// failedSaveIsShownAndKeepsTheScreen then sets started itself.
		setStatic(MonitorActivity.class, "started", false);
		setStatic(MonitorActivity.class, "saved", false);
	}

	@Test
	public void recordingAsksBeforeLeavingAndTakesFilterSettings() throws Exception {
		Field lock = GraphView.class.getDeclaredField("drawLock");
		lock.setAccessible(true);
		ActivityController<MonitorActivity> controller;
		// The demo replay waits for the plot lock, so the recording stays incomplete while it is held.
		synchronized (lock.get(null)) {
			CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
			main.findViewById(R.id.menu_emergency).performClick();
			controller = Robolectric.buildActivity(MonitorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
			MonitorActivity monitor = controller.get();
			assertEquals(GraphView.DisplayMode.RECORD, GraphView.displayMode);
			// While recording, the menu offers only Stop, Leads and Settings.
			assertEquals(Arrays.asList("Stop", "Leads", "Settings"), menu(monitor));

			choose(monitor, "Settings");
			Intent intent = shadowOf(monitor).getNextStartedActivity();
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
			assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
			settings.findPreference("35Hz").performClick(settings.getPreferenceScreen());
			// The settings screen returns RESULT_CANCELED, yet the filter choice must be in
			// GraphView's display options once the result arrives.
			shadowOf(monitor).receiveResult(intent, Activity.RESULT_CANCELED, null);
			assertTrue(GraphView.displayOptions.filter35Hz);

			assertFalse(GraphView.isRecordComplete());
			choose(monitor, "Stop");
			assertEquals(monitor.getString(R.string.monitor_not_full), message());
			// -2 is DialogInterface.BUTTON_NEGATIVE, which declines stopping an incomplete
			// recording; -1 below is BUTTON_POSITIVE, which accepts leaving unsaved.
			ShadowAlertDialog.getLatestAlertDialog().getButton(-2).performClick();
			monitor.onBackPressed();
			assertEquals(monitor.getString(R.string.monitor_not_saved), message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
			// Idling the main looper runs the posted work, so finishing takes effect before it is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(monitor.isFinishing());
		}
		// Torn down only after the lock is released.
		controller.pause().stop().destroy();
	}

	@Test
	public void staticPlotScrollsFlingsAndZooms() throws Exception {
		ActivityController<MonitorActivity> controller = openStatic();
		MonitorActivity monitor = controller.get();
		assertEquals(Arrays.asList("Start recording", "Save recording", "Interpretation", "Parameters", "Leads", "Print",
				"Send as image", "Settings"), menu(monitor));
		GraphView graph = monitor.findViewById(R.id.graph);
		SurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(graph)).getFakeSurfaceHolder();
		// Creating the surface with the shadow's fake holder lets the view draw while the gestures
		// below are dispatched.
		graph.surfaceCreated(holder);

		// A drag of 200 px to the left over 100 ms moves the offset forward; the ACTION_UP leaves
		// a fling that keeps scrolling, so the offset must gain more than another 1000 ms.
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 300, 100));
		graph.dispatchTouchEvent(touch(50, MotionEvent.ACTION_MOVE, 200, 100));
		graph.dispatchTouchEvent(touch(100, MotionEvent.ACTION_MOVE, 100, 100));
		int dragged = GraphView.getMsecOffset();
		assertTrue(dragged > 0);
		graph.dispatchTouchEvent(touch(100, MotionEvent.ACTION_UP, 100, 100));
		await(() -> GraphView.getMsecOffset() > dragged + 1000);

		// fingers apart horizontally: faster paper speed
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 200));
		// 0x100 puts pointer index 1 into the action's pointer-index bits; the pointers start 50
		// px apart and end 240 px apart.
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 200, 150, 200));
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_UP | 0x100, 40, 200, 280, 200));
		await(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		// The speed starts from the speedIndex of 4 that openStatic sets.
		assertEquals("  50 mm/s ", DisplayScales.speedLabels[GraphView.displayOptions.speedIndex]);
		// fingers apart vertically: more gain
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 150));
		// The pointers start 50 px apart vertically and end 300 px apart.
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 150, 100, 200));
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_UP | 0x100, 100, 50, 100, 350));
		await(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		// gainLabels is indexed from gainIndex - 3; openStatic starts gainIndex at 5.
		assertEquals(" 20 mm/mV", DisplayScales.gainLabels[GraphView.displayOptions.gainIndex - 3]);
		graph.surfaceDestroyed(holder);
		close(controller);
	}

	@Test
	public void leadsChoiceChangesThePlottedLeads() throws Exception {
		ActivityController<MonitorActivity> controller = openStatic();
		MonitorActivity monitor = controller.get();
		choose(monitor, "Leads");
		Intent intent = shadowOf(monitor).getNextStartedActivity();
		LeadsSelectionActivity leads = Robolectric.buildActivity(LeadsSelectionActivity.class, intent).setup().get();
		ListView rows = leads.getListView();
		assertEquals("Precordial", rows.getAdapter().getItem(3));
		// Row 3 is chosen, then the leads screen's own result code and intent are handed back to
		// the monitor.
		rows.performItemClick(null, 3, 3);
		shadowOf(monitor).receiveResult(intent, shadowOf(leads).getResultCode(), shadowOf(leads).getResultIntent());
		assertEquals(LeadConfig.LeadScheme._THOR, GraphView.leadScheme);
		assertEquals(6, LeadConfig.leadCount);
		assertEquals("V1", LeadConfig.leadLabel(0));
		await(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		close(controller);
	}

	@Test
	public void leadsFilteredByTypingReturnTheChosenScheme() throws Exception {
		LeadsSelectionActivity leads = Robolectric.buildActivity(LeadsSelectionActivity.class).setup().get();
		ListView rows = leads.getListView();
		// List filtering runs in the background, hence await; "cab" leaves two rows.
		rows.setFilterText("cab");
		await(() -> rows.getCount() == 2);
		assertEquals("Cabrera + Precordial", rows.getItemAtPosition(1));
		rows.performItemClick(null, 1, 1);
		// The leads extra is an index into LEAD_SCHEMES, read as -1 if missing.
		int chosen = shadowOf(leads).getResultIntent().getIntExtra("leads", -1);
		assertEquals(LeadConfig.LeadScheme._CABR_TH, LeadsSelectionActivity.LEAD_SCHEMES[chosen]);
	}

	@Test
	public void failedSaveIsShownAndKeepsTheScreen() throws Exception {
		// The patient gets a file key, so the recording's file path is known and can be taken by a
		// directory.
		PetRecord patient = CardiaxActivity.patientRecord = new PetRecord();
		patient.setName("Rex");
		patient.generateFileKey();
		CardiaxActivity.recordStore.reset(patient, true);
		CardiaxActivity.recordStore.setNow();
		// a folder in the place of the recording's file makes its save fail
		assertTrue(new File(StoragePaths.getFilePathWithSuffix(patient.getFileKey(),
				CardiaxActivity.recordStore.getDateStamp())).mkdirs());
		ActivityController<MonitorActivity> controller = Robolectric.buildActivity(MonitorActivity.class).setup();
		MonitorActivity monitor = controller.get();
		// Marking the monitor started makes back press ask before leaving; the neutral button
		// leads to the save that fails.
		setStatic(MonitorActivity.class, "started", true);
		monitor.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The failure shows as a toast beginning with the error string, and the screen stays open.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(monitor.getString(R.string.error)));
		assertFalse(monitor.isFinishing());
		close(controller);
	}

	/**
	 * Up to 3000 rounds of 20 ms, idling the main looper each round; a timeout fails on the final
	 * assert, and an interrupt propagates as an exception.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Saves a 16 s recording of pulses and indexes it the way MonitorActivity.saveRecording does. */
	static long storeRecording() throws Exception {
		PetRecord patient = CardiaxActivity.patientRecord = new PetRecord();
		patient.setName("Rex");
		Recording recording = CardiaxActivity.recordStore;
		recording.reset(patient, true);
		recording.setNow();
		short[][] store = DspNative.DspAlloc(8, 0);
		// k runs to 8000 inclusive, so each row gets 8001 samples; every 250-sample period starts
		// with 20 samples at 1000, the pulses ExportTest looks for.
		for (int k = 0; k <= 8000; k++) {
			for (int row = 0; row < 12; row++) {
				store[row][k] = (short) (k % 250 < 20 ? 1000 : 0);
			}
		}
		// The patient is saved first, to file and then to the database, so the recording can be
		// indexed under its serial.
		patient.saveFile(0);
		DbHelper.open(RuntimeEnvironment.getApplication());
		DbHelper.savePatient(patient, true, 0);
		recording.save();
		DbHelper.saveRecording(recording, true, 0L);
		Cursor cursor = DbHelper.queryRecordings(patient.getSerial());
		// Reads the first column of the row the cursor is on, the id that openStatic loads the
		// recording by.
		long id = cursor.getLong(0);
		cursor.close();
		DbHelper.release();
		return id;
	}

	/** Opens the stored recording as RecordingListActivity.onListItemClick does and waits for the plot. */
	static ActivityController<MonitorActivity> openStatic() throws Exception {
		// Fixed speed and gain indexes make the zoom test's labels predictable.
		GraphView.displayOptions.speedIndex = 4;
		GraphView.displayOptions.gainIndex = 5;
		long id = storeRecording();
		DbHelper.open(RuntimeEnvironment.getApplication());
		DbHelper.loadPatientById(CardiaxActivity.patientRecord, CardiaxActivity.patientRecord.getSerial());
		// The recording is tied to the loaded patient before loadRecordingById, and its samples
		// are loaded only after the database is released.
		CardiaxActivity.recordStore.patient = CardiaxActivity.patientRecord;
		DbHelper.loadRecordingById(CardiaxActivity.recordStore, id);
		DbHelper.release();
		CardiaxActivity.recordStore.load();
		// start_mode static opens a plot of the loaded recording instead of starting a new one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class).putExtra("start_mode", "static");
		ActivityController<MonitorActivity> controller = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
		await(() -> GraphView.displayMode == GraphView.DisplayMode.STATIC);
		return controller;
	}

	static void close(ActivityController<MonitorActivity> controller) {
		// finish comes first, so the lifecycle calls run on a finishing activity.
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	/**
	 * Builds an event from x, y pairs, one pointer per pair with ids 0, 1 and so on; an odd count
	 * drops the last value. Down time is always 0, so durations between events come from time
	 * alone.
	 */
	static MotionEvent touch(long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Taps the plot and returns the titles of the menu it opens. */
	static List<String> menu(MonitorActivity monitor) {
		View graph = monitor.findViewById(R.id.graph);
		// A down and up at the same place and time counts as a tap, which opens the menu dialog.
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 100));
		graph.dispatchTouchEvent(touch(0, MotionEvent.ACTION_UP, 100, 100));
		List<String> titles = new ArrayList<>();
		Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	static void choose(MonitorActivity monitor, String title) {
		// The title must be in the menu; the click goes to the dialog that this latest menu call
		// opened.
		int item = menu(monitor).indexOf(title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
