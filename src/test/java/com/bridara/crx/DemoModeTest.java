/*
 * Starts the app with an empty store and waits until the copied demo has been scanned. It then
 * checks the patient and recording lists, and that the monitor's replay stores the demo signal.
 */
package com.bridara.crx;

import static com.bridara.crx.DeviceTest.next;
import static com.bridara.crx.DeviceTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class DemoModeTest extends AppTest {
	@Before
	public void reloadDemo() throws Exception {
		// other tests put their own demo data in place
		setStatic(GraphView.class, "demoLoaded", false);
	}

	@After
	public void stopReplay() {
		// Stops the replay and frees the plot so the next test starts without them.
		GraphView.stopRecording();
		GraphView.release();
	}

	/**
	 * Lays the rows out, requires exactly one, and returns the trimmed text of that view in the
	 * first row.
	 */
	private static String text(ListView list, int id) {
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString().trim();
	}

	/**
	 * Totals the first 8000 values of each of the 12 rows in channelTable.
	 */
	private static long[] sums() {
		long[] sums = new long[12];
		for (int row = 0; row < 12; row++)
			for (int i = 0; i < 8000; i++)
				sums[row] += DspNative.channelTable[row][i];
		return sums;
	}

	@Test
	public void firstStartListsTheDemoAndTheMonitorReplaysIt() throws Exception {
		CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		// the scan of the copied demo ends by deleting scan.req
		until(() -> !new File(StoragePaths.getBaseDir(), "scan.req").exists());
		main.findViewById(R.id.menu_patient_list).performClick();
		PatientListActivity patients = next(main, PatientListActivity.class);
		assertEquals("Demo dog", text(patients.getListView(), R.id.name_entry));
		shadowOf(patients.getListView()).performItemClick(0);
		assertEquals("16 sec", text(next(patients, RecordingListActivity.class).getListView(), R.id.type_entry));

		main.findViewById(R.id.menu_emergency).performClick();
		next(main, MonitorActivity.class);
		until(GraphView::isRecordComplete);
		// The replay stores what it plays, one pass of the recording from wherever it began.
		long[] played = sums();
		// The check relies on readStream loading the raw demo into channelTable, which is why the
		// played sums are taken first.
		new Recording().readStream(main.getResources().openRawResource(R.raw.demo), false);
		long[] demo = sums();
		// Compared as means with a delta of 1: totals of 800000 and 803000 give 100 and 100.375,
		// which pass.
		for (int row = 0; row < 12; row++)
			assertEquals(demo[row] / 8000.0, played[row] / 8000.0, 1);
		// Without this check, two all-zero tables would pass the loop.
		assertNotEquals(0, demo[1]);
	}
}
