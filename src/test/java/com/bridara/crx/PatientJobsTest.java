/*
 * Runs the patient and recording workflows through the real screens under Robolectric, with
 * AsyncTasks executed inline so their results land on the main looper, where idle() delivers them.
 * Helpers store patients and recordings the way the app does (file first, then a database row
 * through DbHelper open, save and release), open menus and pick items by MenuItem id in the latest
 * dialog, and read list rows by inflating adapter views. mailApp registers an activity that
 * accepts the app's multi-file send, and mailed reads the attachment names back from the chooser.
 * Storage write failures are produced by unmounting external storage or by putting a directory
 * where a file should go.
 */
package com.bridara.crx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridara.ui.ActivityProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The patient and recording jobs, run from the screens the user reaches. */
public class PatientJobsTest extends AppTest {
	@Before
	public void runTasksInline() {
		// Each AsyncTask runs on the calling thread as soon as it is executed; the first-start
		// test replaces this to hold its task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Runs every main-looper task, including ones posted by the tasks it runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and lists are
		// loaded on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A later start: crx_mobile/ is there, so the first start's demo patient is not copied. */
	static CardiaxActivity main() {
		// The base directory is created first, so the start counts as a later one and no scan
		// request or demo copy happens.
		new File(StoragePaths.getBaseDir()).mkdirs();
		return start(CardiaxActivity.class, null);
	}

	/** A patient as the edit form stores it: file, then row. */
	static PetRecord patient(String name, String code) {
		PetRecord p = new PetRecord();
		p.setName(name);
		p.setChipNumber(code);
		// The file key is generated first because the file path derives from it.
		p.generateFileKey();
		p.saveFile(0);
		DbHelper.open(RuntimeEnvironment.getApplication());
		DbHelper.savePatient(p, true, 0);
		// Released after each use so the activities open their own connection.
		DbHelper.release();
		return p;
	}

	/** A recording as the monitor stores it (save, header flags, row); stamp seconds even. */
	static Recording record(PetRecord p, String stamp, int seconds, String comment) throws Exception {
		// A stamp like 20240102030406 reads year, month, day, hour, minute and second; the lists
		// show it as "1/2/24, 3:04 AM".
		Recording r = RecordRulesTest.saved(p, stamp, seconds, comment);
		r.resetHeader();
		DbHelper.open(RuntimeEnvironment.getApplication());
		DbHelper.saveRecording(r, true, 0);
		DbHelper.release();
		return r;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Each row's two text views, trimmed, as "first|second". */
	static List<String> rows(ListActivity a, int first, int second) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = a.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView inflates a fresh row for every position, so all rows are read,
			// not only those laid out. Trimming drops the padding of fixed-width fields.
			View v = adapter.getView(i, null, a.getListView());
			rows.add(((TextView) v.findViewById(first)).getText().toString().trim() + "|"
					+ ((TextView) v.findViewById(second)).getText().toString().trim());
		}
		return rows;
	}

	static List<String> patients(ListActivity a) {
		return rows(a, R.id.name_entry, R.id.code_entry);
	}

	static View row(ListActivity a, int position, int id) {
		ListView list = a.getListView();
		// Lays out the list's children so getChildAt finds the row, counted from the first visible
		// one, which is position 0 here.
		shadowOf(list).populateItems();
		return list.getChildAt(position).findViewById(id);
	}

	/** Picks an item of the menu dialog shown last. */
	static void pick(int itemId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Menu dialog items are the MenuItems themselves, so the match is by id, not by
			// position or title.
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached only when the dialog has no item with that id.
		fail("no menu item " + itemId);
	}

	static void menu(Activity a, int itemId) {
		// The screen's options button opens its menu as a list dialog, which pick then reads.
		a.findViewById(R.id.options_menu).performClick();
		pick(itemId);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void search(Activity a, String s) {
		type(a, R.id.search_box, s);
		// the filter runs on its own thread and posts back to the main one
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		idle();
	}

	static void mailApp() throws Exception {
		ComponentName app = new ComponentName("org.example.mail", "org.example.mail.Send");
		// Matches the app's multi-file send of application/crx with the default category, so
		// resolving the send finds an activity and a chooser is started.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		filter.addDataType("application/crx");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** File names attached to the chooser started next, or null when none was started. */
	static List<String> mailed(Activity a) {
		// Consumes one started intent, so each call reads the next send; null proves nothing was
		// sent.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		if (chooser == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		// The chooser wraps the real send intent, whose stream list carries one URI per attached
		// file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			names.add(uri.getLastPathSegment());
		}
		return names;
	}

	@Test
	public void firstStartAsksForScanAndClearsOldTempFiles() throws Exception {
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are only collected here, so the test can check the file written before the scan
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		start(CardiaxActivity.class, null);
		File request = new File(StoragePaths.getBaseDir(), "scan.req");
		// On a first start the request file holds just a CR LF line end.
		assertArrayEquals(new byte[] { 13, 10 }, Files.readAllBytes(request.toPath()));
		assertEquals(1, tasks.size());
		// Running the held scan removes the request and closes the progress dialog once its result
		// is delivered.
		tasks.get(0).run();
		idle();
		assertFalse(request.exists());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ActivityProgressDialog && !progress.isShowing());

		File temp = new File(StoragePaths.ensureTempDir());
		File old = new File(temp, "old.crm"), fresh = new File(temp, "fresh.crm");
		assertTrue(old.createNewFile() && fresh.createNewFile());
		// Aged 25 hours, 90,000,000 ms, while fresh keeps the current time; the later start
		// deletes only the old one.
		old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		main();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		// Still 1 after the second start: a later start queues no new scan.
		assertEquals(1, tasks.size());
	}

	@Test
	public void newPatientIsSavedAndItsRecordingListOpens() throws Exception {
		CardiaxActivity main = main();
		main.findViewById(R.id.menu_patient_add).performClick();
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		PatientEditActivity edit = start(PatientEditActivity.class, add.intent);
		type(edit, R.id.edittext_name, "Rex Barker");
		type(edit, R.id.edittext_code, "123 456");
		((Spinner) edit.findViewById(R.id.spinner_sex)).setSelection(2);
		edit.findViewById(R.id.edittext_born).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 3 gives April and the stored date 2015-04-09.
		picker.updateDate(2015, 3, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		type(edit, R.id.edittext_height, "55");
		// A non-numeric weight is stored as 0, next to the height of 55.
		type(edit, R.id.edittext_weight, "heavy");
		type(edit, R.id.edittext_doctor, "Dr");
		type(edit, R.id.edittext_diagnosis, "Otitis");
		edit.findViewById(R.id.button_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		String key = CardiaxActivity.patientRecord.getFileKey();
		assertEquals(272, new File(StoragePaths.getPathForId(key)).length());
		PetRecord stored = new PetRecord();
		stored.loadFile(key);
		assertEquals("Rex Barker                 ,123 456        ,W,2015-04-09, 55,  0,Dr,Otitis              , 0,    0,0,          ," + key,
				stored.toString());

		// Passing the editor's result back makes the main screen open the patient list, which in
		// turn opens the new patient's recordings.
		shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		PatientListActivity list = start(PatientListActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList("Rex Barker|123 456"), patients(list));
		RecordingListActivity recordings = start(RecordingListActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Rex Barker", text(recordings, R.id.recording_name).trim());
		assertEquals("123 456", text(recordings, R.id.recording_code).trim());
		assertEquals(0, recordings.getListAdapter().getCount());
	}

	@Test
	public void editFromPatientListUpdatesTheSameRow() throws Exception {
		main();
		PetRecord p = patient("Bella Smith", "300");
		p.setWeight(12);
		p.setBirthDate("2019-01-31");
		p.setOwner("Fever");
		DbHelper.open(RuntimeEnvironment.getApplication());
		// false and the serial make this update the existing row instead of adding one.
		DbHelper.savePatient(p, false, p.getSerial());
		DbHelper.release();
		PatientListActivity list = start(PatientListActivity.class, null);
		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.patient_edit);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		PatientEditActivity edit = start(PatientEditActivity.class, request.intent);
		assertEquals("Bella Smith", text(edit, R.id.edittext_name));
		assertEquals("300", text(edit, R.id.edittext_code));
		// The form shows the weight in edittext_height and the owner in edittext_diagnosis, and
		// clearing the height field stores weight 0.
		assertEquals("January 31, 2019", text(edit, R.id.edittext_born));
		assertEquals("12", text(edit, R.id.edittext_height));
		assertEquals("Fever", text(edit, R.id.edittext_diagnosis));

		type(edit, R.id.edittext_name, "Bella Jones");
		type(edit, R.id.edittext_height, "");
		edit.findViewById(R.id.button_save).performClick();
		shadowOf(list).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(Arrays.asList("Bella Jones|300"), patients(list));
		PetRecord stored = new PetRecord();
		stored.loadFile(p.getFileKey());
		assertEquals("Bella Jones", stored.getName().trim());
		assertEquals(0, stored.getWeight());

		// Storage unmounted: saving warns, keeps the form open and leaves the file as it was.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		edit = start(PatientEditActivity.class, request.intent);
		type(edit, R.id.edittext_name, "Lost");
		edit.findViewById(R.id.button_save).performClick();
		assertEquals(edit.getString(R.string.sd_card_not_writeable), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		stored.loadFile(p.getFileKey());
		assertEquals("Bella Jones", stored.getName().trim());
		// the patient file can't be written: told, not reported as saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(p.getFilePath());
		// A directory where the patient file should be makes the file write fail even with storage
		// mounted.
		assertTrue(file.delete() && file.mkdir());
		ShadowToast.reset();
		edit.findViewById(R.id.button_save).performClick();
		assertEquals(edit.getString(R.string.sd_card_not_writeable), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		DbHelper.open(edit);
		// The row still holds the old name, so a failed file write leaves the database untouched
		// as well.
		DbHelper.loadPatientById(stored, p.getSerial());
		DbHelper.release();
		assertEquals("Bella Jones", stored.getName().trim());
	}

	@Test
	public void patientListSearchesInThreeOrders() throws Exception {
		main();
		record(patient("Bella Smith", "300"), "20240102030406", 16, "");
		record(patient("Anna Lee", "10 0"), "20230102030406", 16, "");
		patient("Max.Anders", "200");
		PatientListActivity list = start(PatientListActivity.class, null);
		assertEquals(Arrays.asList("Anna Lee|10 0", "Bella Smith|300", "Max.Anders|200"), patients(list));
		// The search matches names regardless of case: "Anna" and "Anders" contain "an", "Bella
		// Smith" does not.
		search(list, "an");
		assertEquals(Arrays.asList("Anna Lee|10 0", "Max.Anders|200"), patients(list));

		menu(list, R.id.patient_order);
		// Item 1 orders by code and shows the code first; changing the order empties the search
		// box.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("", text(list, R.id.search_box));
		assertEquals(Arrays.asList("10 0|Anna Lee", "200|Max.Anders", "300|Bella Smith"), patients(list));
		search(list, "10");
		assertEquals(Arrays.asList("10 0|Anna Lee"), patients(list));

		menu(list, R.id.patient_order);
		// Item 2 orders by latest recording, newest first; the second column becomes that
		// recording's date, or "No recording" for a patient without one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		List<String> latest = patients(list);
		assertTrue(latest.get(0).startsWith("Bella Smith|1/2/24"));
		assertTrue(latest.get(1).startsWith("Anna Lee|1/2/23"));
		assertEquals("Max.Anders|No recording", latest.get(2));
		search(list, "a");
		menu(list, R.id.patient_order);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("Anna Lee|10 0", "Bella Smith|300", "Max.Anders|200"), patients(list));

		menu(list, R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void patientListSelectsDeletesAndMails() throws Exception {
		main();
		mailApp();
		PetRecord anna = patient("Anna Lee", "1");
		PetRecord bella = patient("Bella Smith", "2");
		PetRecord max = patient("Max Anders", "3");
		Recording annas = record(anna, "20240102030406", 16, "");
		record(bella, "20240103030406", 16, "");
		PatientListActivity list = start(PatientListActivity.class, null);

		// In name order row 2 is Max, who has no recording, so nothing is mailed and a toast says
		// so.
		row(list, 2, R.id.context_menu_button).performClick();
		pick(R.id.mail_send);
		assertNull(mailed(list));
		assertEquals(list.getString(R.string.email_no_recording), ShadowToast.getTextOfLatestToast());
		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.mail_send);
		List<String> names = mailed(list);
		assertEquals(1, names.size());
		assertTrue(names.get(0).startsWith(anna.getFileKey() + "_"));

		menu(list, R.id.patient_selection);
		assertEquals(View.VISIBLE, list.findViewById(R.id.selection).getVisibility());
		assertEquals("0 / 3", text(list, R.id.selection_text));
		// The counter reads "checked / total".
		list.findViewById(R.id.check_all).performClick();
		assertEquals("3 / 3", text(list, R.id.selection_text));
		row(list, 2, R.id.check_entry).performClick();
		assertEquals("2 / 3", text(list, R.id.selection_text));
		// Mailing the selection starts one send per checked patient, each with that patient's
		// recordings.
		menu(list, R.id.mail_send);
		// one mail per patient; the latest started comes first
		assertTrue(mailed(list).get(0).startsWith(bella.getFileKey() + "_"));
		assertTrue(mailed(list).get(0).startsWith(anna.getFileKey() + "_"));
		menu(list, R.id.patient_delete);
		// Confirming removes the checked patients together with their patient and recording files.
		yes();
		assertEquals(Arrays.asList("Max Anders|3"), patients(list));
		assertFalse(new File(anna.getFilePath()).exists() || new File(annas.getFilePath()).exists()
				|| new File(bella.getFilePath()).exists());

		menu(list, R.id.patient_selection);
		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.patient_delete);
		yes();
		assertEquals(0, list.getListAdapter().getCount());
		assertFalse(new File(max.getFilePath()).exists());
		// Once every patient is deleted, the data directory is empty.
		assertEquals(0, new File(StoragePaths.getBaseDir(), "data").list().length);
	}

	static RecordingListActivity recordingList(PetRecord p) {
		// The list looks the patient up by the serial in this extra.
		return start(RecordingListActivity.class, new Intent().putExtra("patient_id", p.getSerial()));
	}

	static void listMenu(Activity a, int itemId) {
		// The menu is opened with the menu key here, while selection mode is on, and leads to the
		// same item dialog.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		pick(itemId);
	}

	@Test
	public void recordingListShowsMailsDeletesAndStarts() throws Exception {
		main();
		mailApp();
		PetRecord bella = patient("Bella Smith", "300");
		Recording first = record(bella, "20240102030406", 16, "resting");
		Recording second = record(bella, "20240103030406", 32, "");
		Recording third = record(bella, "20240104030406", 8, "after run");
		RecordingListActivity list = recordingList(bella);
		List<String> rows = rows(list, R.id.datetime_entry, R.id.type_entry);
		// The type column is the length in seconds, then two spaces and the comment when there is
		// one.
		assertEquals(Arrays.asList("1/2/24, 3:04 AM|16 sec  resting", "1/3/24, 3:04 AM|32 sec", "1/4/24, 3:04 AM|8 sec  after run"), rows);

		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.mail_send);
		// A single recording is attached as the patient's file key, an underscore, eight word
		// characters and ".crm".
		assertTrue(mailed(list).get(0).matches(bella.getFileKey() + "_\\w{8}\\.crm"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.mail_send);
		assertNull(mailed(list));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu(list, R.id.mail_send_all);
		// Sending all attaches a single file, however many recordings there are.
		assertEquals(1, mailed(list).size());
		menu(list, R.id.recording_selection);
		row(list, 1, R.id.check_entry).performClick();
		row(list, 2, R.id.check_entry).performClick();
		assertEquals("2 / 3", text(list, R.id.selection_text));
		listMenu(list, R.id.mail_send);
		assertEquals(2, mailed(list).size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		listMenu(list, R.id.mail_send);
		assertNull(mailed(list));
		assertEquals(list.getString(R.string.sd_card_not_writeable), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		listMenu(list, R.id.recording_delete);
		// After deleting, the selection count starts from zero over the remaining recordings.
		yes();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("0 / 1", text(list, R.id.selection_text));
		assertFalse(new File(second.getFilePath()).exists() || new File(third.getFilePath()).exists());

		menu(list, R.id.recording_selection);
		row(list, 0, R.id.context_menu_button).performClick();
		pick(R.id.recording_delete);
		yes();
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals("0 / 0", text(list, R.id.selection_text));
		assertFalse(new File(first.getFilePath()).exists());
		menu(list, R.id.mail_send_all);
		// With no recordings, sending all only shows a toast.
		assertEquals(list.getString(R.string.email_no_recording), ShadowToast.getTextOfLatestToast());

		list.findViewById(R.id.recording_start).performClick();
		Intent monitor = shadowOf(list).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
		// The start button opens the monitor in record mode, not static view.
		assertEquals("record", monitor.getStringExtra("start_mode"));

		menu(list, R.id.patient_edit);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		PatientEditActivity edit = start(PatientEditActivity.class, request.intent);
		type(edit, R.id.edittext_name, "Bella Jones");
		edit.findViewById(R.id.button_save).performClick();
		shadowOf(list).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The editor's result reloads the header with the new name.
		assertEquals("Bella Jones", text(list, R.id.recording_name).trim());
		menu(list, R.id.patient_delete);
		yes();
		// Deleting the patient from its recording list also finishes that screen.
		assertTrue(list.isFinishing());
		assertFalse(new File(bella.getFilePath()).exists());
	}

	/** Taps row i and returns the intent it started, or null. */
	static Intent open(ListActivity a, int i) {
		ListView view = a.getListView();
		// The click goes through the row's text view and the adapter's item id, as a tap would.
		view.performItemClick(row(a, i, R.id.text_box), i, view.getItemIdAtPosition(i));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void recordingListReportsMissingAndBrokenFiles() throws Exception {
		main();
		PetRecord bella = patient("Bella Smith", "300");
		Recording missing = record(bella, "20240102030406", 16, "");
		Recording broken = record(bella, "20240103030406", 16, "");
		Recording good = record(bella, "20240104030406", 16, "");
		assertTrue(new File(missing.getFilePath()).delete());
		// 400 zero bytes keep the file present but unreadable as a recording.
		Files.write(new File(broken.getFilePath()).toPath(), new byte[400]);
		RecordingListActivity list = recordingList(bella);
		assertNull(open(list, 0));
		assertEquals(list.getString(R.string.file_not_found) + " " + missing.getFilePath(), ShadowToast.getTextOfLatestToast());
		// after a format error the monitor still opens
		assertEquals("static", open(list, 1).getStringExtra("start_mode"));
		assertEquals(list.getString(R.string.file_format_error) + " " + broken.getFilePath(), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertEquals("static", open(list, 2).getStringExtra("start_mode"));
		assertNull(ShadowToast.getLatestToast());
		// Opening a readable recording loads it into the static recordStore.
		assertEquals(good.getDateStamp(), CardiaxActivity.recordStore.getDateStamp());
	}

	/** A mail app's attachments: files in the cache directory, opened by their last path segment. */
	public static class AttachmentProvider extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void importAddsPatientAndRecordingsShownCheckedInList() throws Exception {
		main();
		PetRecord bella = patient("Bella Smith", "300");
		Recording first = record(bella, "20240102030406", 16, "resting");
		Recording second = record(bella, "20240103030406", 32, "");
		File crm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bella.crm");
		// The two recordings are merged into one .crm file and copied to the cache, where both
		// URIs below find it.
		Files.copy(new File(Recording.mergeFiles(Arrays.asList(first.getFilePath(), second.getFilePath()))).toPath(), crm.toPath());
		// Registers the provider under the authority used in the content URI.
		Robolectric.buildContentProvider(AttachmentProvider.class).create("org.example.mail");
		Uri content = Uri.parse("content://org.example.mail/attachments/7/bella.crm");

		for (Uri uri : new Uri[] { Uri.fromFile(crm), content }) {
			DbHelper.open(RuntimeEnvironment.getApplication());
			// Deleting the patient removes its files, so the import must restore them.
			DbHelper.deletePatient(bella.getSerial());
			DbHelper.release();
			assertFalse(new File(first.getFilePath()).exists());
			ImportActivity importer = start(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri));
			assertTrue(importer.isFinishing());
			// The import list holds the key of every imported patient until the patient list reads
			// it.
			assertEquals(Arrays.asList(bella.getFileKey()), ObjectFileStore.loadImportList());
			assertTrue(new File(bella.getFilePath()).exists() && new File(first.getFilePath()).exists()
					&& new File(second.getFilePath()).exists());

			PatientListActivity list = start(PatientListActivity.class, null);
			assertEquals(Arrays.asList("Bella Smith|300"), patients(list));
			assertEquals("1 / 1", text(list, R.id.selection_text));
			// The list checks the imported patient and then clears the import list.
			assertTrue(((android.widget.CheckBox) row(list, 0, R.id.check_entry)).isChecked());
			assertNull(ObjectFileStore.loadImportList());
			DbHelper.open(list);
			// Reloaded by file name because the import created a new row.
			DbHelper.loadPatientByFileName(bella, bella.getFileKey());
			DbHelper.release();
			assertEquals(Arrays.asList("1/2/24, 3:04 AM|16 sec  resting", "1/3/24, 3:04 AM|32 sec"),
					rows(recordingList(bella), R.id.datetime_entry, R.id.type_entry));
		}

		File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "not an ECG".getBytes());
		// A file that is not a recording ends in a format-error toast naming its path, posted
		// later and shown after idle().
		start(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_format_error) + " " + notes.getPath(),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rescanAddsFilesPutInByHandAndListsBrokenOnes() throws Exception {
		main();
		PetRecord max = new PetRecord();
		max.setName("Max Anders");
		max.setChipNumber("77");
		max.generateFileKey();
		// Saved as files only, with no database rows, so the list starts empty until a rescan
		// finds them.
		max.saveFile(0);
		Recording r = new Recording(max);
		r.parseDateTime("20240102030406");
		r.comment = "by hand";
		r.save();
		PetRecord broken = new PetRecord();
		broken.setFileKey("BROKEN01");
		broken.saveFile(0);
		// 100 zero bytes make the patient file unreadable, and the rescan then reports it by its
		// key.
		Files.write(new File(broken.getFilePath()).toPath(), new byte[100]);
		PatientListActivity list = start(PatientListActivity.class, null);
		assertEquals(0, list.getListAdapter().getCount());

		menu(list, R.id.patient_rescan);
		assertEquals(Arrays.asList("Max Anders|77"), patients(list));
		AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.error), shadowOf(errors).getTitle());
		assertTrue(shadowOf(errors).getMessage().toString().startsWith(list.getString(R.string.patient_scan_format_error) + " BROKEN01"));
		DbHelper.open(list);
		DbHelper.loadPatientByFileName(max, max.getFileKey());
		DbHelper.release();
		assertEquals(Arrays.asList("1/2/24, 3:04 AM|16 sec  by hand"), rows(recordingList(max), R.id.datetime_entry, R.id.type_entry));

		// scan.req seen by the list's FileObserver (it fires under Robolectric, on its own thread)
		new File(broken.getFilePath()).delete();
		PetRecord anna = new PetRecord();
		anna.setName("Anna Lee");
		anna.generateFileKey();
		anna.saveFile(0);
		File request = new File(StoragePaths.getBaseDir(), "scan.req");
		assertTrue(request.createNewFile());
		// Up to 1000 rounds of 10 ms, about 10 s, for the observer's thread to handle the request
		// and delete it.
		for (int i = 0; i < 1000 && request.exists(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(request.exists());
		// Anna has no code, so her second column is empty.
		assertEquals(Arrays.asList("Anna Lee|", "Max Anders|77"), patients(list));
		// a scan not started by the list itself still reloads it when done
		anna.setName("Cleo");
		// A new key gives a new file, so Anna's file stays and both are listed.
		anna.generateFileKey();
		anna.saveFile(0);
		// Constructing the scanner starts a scan on its own; the list reloads when it finishes.
		new RecordingScanner(list, false);
		idle();
		assertEquals(Arrays.asList("Anna Lee|", "Cleo|", "Max Anders|77"), patients(list));
	}
}
