/*
 * Shows one patient's recordings from a database cursor, with a view binder that formats each
 * row's date and length label. onCreate picks the patient from the "patient_id" extra, or keeps
 * the one already loaded, then loads it and queries its recordings. Every menu, from row taps, the
 * options button or the menu key, goes through ContextMenuDialog into onItemSelected. That method
 * deletes, mails, edits or starts recordings. Actions work on the static
 * CardiaxActivity.patientRecord and recordStore, and each handler loads the row it needs into them
 * first. Tapping a list row loads that recording's file and opens MonitorActivity in "static"
 * mode.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridara.ui.ContextMenuDialog;
import com.bridara.ui.DecoratedCursorAdapter;
import com.bridara.ui.ItemClickListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Lists the recordings of the patient held in CardiaxActivity.patientRecord. Each row offers a menu, and
 * selection mode allows deleting or mailing several rows at once.
 */
@SuppressLint("SimpleDateFormat")
public final class RecordingListActivity extends ListActivity implements ContextMenuDialog.ItemListener, ItemClickListener
{
	/**
	 * Recordings of the current patient from DbHelper.queryRecordings; requeried after deletes so
	 * the list drops the removed rows.
	 */
	private Cursor cursor;
	private DecoratedCursorAdapter adapter;
	/**
	 * While true, tapping a row shows no menu, and the menu key and the delete and mail actions
	 * work on the rows checked in the adapter.
	 */
	private boolean selectionMode = false;
	/**
	 * Created once per instance in onStart and registered with DeviceDiscovery and WifiAP on every
	 * start.
	 */
	private ActivityHandler listener = null;
	/**
	 * Set when the patient edit screen returns RESULT_OK; onBackPressed then returns result 1 to
	 * the caller.
	 */
	private boolean changed = false;

	private void confirmDeleteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_recording_are_you_sure_selected);
		builder.setTitle(getString(R.string.delete_selected) + ": " + CardiaxActivity.patientRecord.getName());
		builder.setIcon(R.drawable.delete_page);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long id = adapter.getFirstCheckedId();
				// Iteration ends when the adapter returns an id of 0 or less. Each deleted row is
				// unchecked so it no longer counts as selected.
				while (id > 0) {
					deleteRecording(id);
					adapter.setItemChecked(id, false);
					id = adapter.getNextCheckedId();
				}
				// The list is requeried once after the whole batch, not once per row.
				cursor.requery();
				adapter.refreshCount();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}

	private void deletePatientData(long id) {
		DbHelper.open(this);
		DbHelper.deletePatient(id);
		DbHelper.release();
	}

	private void showContextMenu(ContextMenu.ContextMenuInfo menuInfo) {
		long rowId = 0;
		// A null menuInfo leaves rowId at 0.
		if (menuInfo != null)
			rowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;

		// In selection mode no menu is shown for a row.
		if (!selectionMode) {
			ContextMenuDialog dialog = new ContextMenuDialog(this, R.menu.recording_context_menu);
			dialog.setMenuInfo(menuInfo);
			// Loads the row into the shared CardiaxActivity.recordStore. The menu title and the
			// later delete and mail actions all act on that object.
			DbHelper.open(this);
			DbHelper.loadRecordingById(CardiaxActivity.recordStore, rowId);
			DbHelper.release();
			dialog.setTitle(CardiaxActivity.patientRecord.getName().trim() + " - " + CardiaxActivity.recordStore.getDateTimeText());
			dialog.setIcon(R.drawable.full_page);
			dialog.setItemListener(this);
			dialog.show();
		}
	}

	private void confirmDeletePatient(final long rowId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_patient_are_you_sure_all);
		builder.setTitle(getString(R.string.delete) + ": " + CardiaxActivity.patientRecord.getName());
		builder.setIcon(R.drawable.remove_male_user);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deletePatientData(rowId);
				// The patient no longer exists, so this list closes after the delete.
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}

	private void deleteRecording(long rowId) {
		DbHelper.open(this);
		// The row is loaded first so recordStore.delete() acts on that recording. The database row
		// is removed next, and reset then rebinds the shared store to the current patient.
		DbHelper.loadRecordingById(CardiaxActivity.recordStore, rowId);
		CardiaxActivity.recordStore.delete();
		DbHelper.deleteRecording(rowId);
		DbHelper.release();
		CardiaxActivity.recordStore.reset(CardiaxActivity.patientRecord, true);
	}

	private void confirmDeleteRecording(final long rowId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_recording_are_you_sure);
		// The date in the title comes from recordStore, which showContextMenu loaded for this row.
		builder.setTitle(getString(R.string.delete) + ": " + CardiaxActivity.patientRecord.getName() + " / " + CardiaxActivity.recordStore.getDateTimeText());
		builder.setIcon(R.drawable.delete_page);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRecording(rowId);
				cursor.requery();
				adapter.refreshCount();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}

	// Handles item clicks from the menu dialogs
	@Override
	public void onItemSelected(MenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
		// Dialogs given no menu info leave rowId at 0; only the row menu sets it.
		long rowId = 0;
		if (menuInfo != null)
			rowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;

		Intent intent;
		List<String> srcList;
		switch (item.getItemId()) {
		case R.id.settings:
			intent = new Intent();
			intent.setClass(RecordingListActivity.this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.patient_start:
			intent = new Intent();
			intent.setClass(RecordingListActivity.this, MonitorActivity.class);
			intent.putExtra("start_mode", "record");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.patient_edit:
			intent = new Intent();
			intent.setClass(RecordingListActivity.this, PatientEditActivity.class);
			intent.putExtra("new", false);
			intent.putExtra("id", CardiaxActivity.patientRecord.getSerial());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 1);
			break;
		case R.id.patient_delete:
			// The patient's serial serves as its row id for deletion.
			confirmDeletePatient(CardiaxActivity.patientRecord.getSerial());
			break;
		case R.id.recording_delete:
			if (selectionMode)
				confirmDeleteSelected();
			else
				confirmDeleteRecording(rowId);
			break;
		case R.id.mail_send_all:
			PatientListActivity.emailRecordings(
				RecordingListActivity.this, CardiaxActivity.patientRecord.getSerial());
			break;
		case R.id.mail_send:
			if (selectionMode) {
				srcList = new ArrayList<String>();
				String mergedPath = "";
				// Each checked recording is loaded and merged on its own, so one failed file drops
				// only that file. All collected paths go out in one mail, and the checks stay set
				// afterwards.
				long id = adapter.getFirstCheckedId();
				while (id > 0) {
					DbHelper.open(this);
					DbHelper.loadRecordingById(CardiaxActivity.recordStore, id);
					DbHelper.release();
					try {
						List<String> localList = new ArrayList<String>();
						localList.add(CardiaxActivity.recordStore.getFilePath());
						mergedPath = Recording.mergeFiles(localList);
						// A null merge result is reported with the unwritable-storage message, and
						// that recording is left out.
						if (mergedPath == null)
							Toast.makeText(RecordingListActivity.this,
								R.string.sd_card_not_writeable, Toast.LENGTH_LONG).show();
						else
							srcList.add(mergedPath);

					} catch (DataFormatException e) {
						e.printStackTrace();
						Toast.makeText(RecordingListActivity.this,
							getString(R.string.file_format_error) + " "
							+ mergedPath, Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
					}
					id = adapter.getNextCheckedId();
				}
				// Nothing is sent when every recording failed.
				if (srcList.size() > 0)
					EmailSender.sendEmail(
							RecordingListActivity.this,
							PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"mail_account", ""),
							null,
							"ECG recording",
							"Recording files",
							"application/crx", srcList);
				break;
			}
			String mergedPath = "";
			try {
				srcList = new ArrayList<String>();
				// Outside selection mode the recording is the one showContextMenu loaded into
				// recordStore.
				srcList.add(CardiaxActivity.recordStore.getFilePath());
				mergedPath = Recording.mergeFiles(srcList);
				if (mergedPath == null) {
					Toast.makeText(RecordingListActivity.this,
						R.string.sd_card_not_writeable, Toast.LENGTH_LONG).show();
					break;
				}
				// The list is rebuilt so that only the merged output is attached.
				srcList = new ArrayList<String>();
				srcList.add(mergedPath);
				EmailSender.sendEmail(
					RecordingListActivity.this,
					PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString(
						"mail_account", ""),
					null,
					"ECG recording",
					"Recording files",
					"application/crx", srcList);
			} catch (DataFormatException e) {
				e.printStackTrace();
				Toast.makeText(RecordingListActivity.this,
					getString(R.string.file_format_error) + " "
					+ mergedPath, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.recording_selection:
			// Toggling also shows or hides the selection bar.
			selectionMode = !selectionMode;
			adapter.setSelectionMode(selectionMode);
			findViewById(R.id.selection).setVisibility(
					selectionMode ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		// Wraps the click in the same info a long press gives, so both paths reach
		// showContextMenu.
		this.showContextMenu(new AdapterView.AdapterContextMenuInfo(
			view, position, id));
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				((TextView) findViewById(R.id.recording_name))
					.setText(CardiaxActivity.patientRecord.getName());
				((TextView) findViewById(R.id.recording_code))
					.setText(CardiaxActivity.patientRecord.getChipNumber());
				// The header fields are refreshed from patientRecord after the edit.
				changed = true;
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
		case 2:
			switch (resultCode) {
			case Activity.RESULT_OK:
				((TextView) findViewById(R.id.recording_name))
					.setText(CardiaxActivity.patientRecord.getName());
				((TextView) findViewById(R.id.recording_code))
					.setText(CardiaxActivity.patientRecord.getChipNumber());
				changed = true;
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Result 1 tells the caller the patient was changed; otherwise the default result stands.
		if (changed)
			setResult(1);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recording_list);

		// Patient passed in by the caller
		Bundle extras = getIntent().getExtras();
		// Without extras, the id already in CardiaxActivity.patientRecord is used.
		if (extras != null) {
			// Bundle.getLong returns 0 when "patient_id" is absent.
			CardiaxActivity.patientRecord.setSerial(extras.getLong("patient_id"));
			CardiaxActivity.recordStore.patient = CardiaxActivity.patientRecord;
		}

		DbHelper.open(this);
		// DbHelper stays open here; onDestroy releases it after closing the cursor taken from it.
		DbHelper.loadPatientById(CardiaxActivity.patientRecord, CardiaxActivity.patientRecord.getSerial());
		cursor = DbHelper.queryRecordings(CardiaxActivity.patientRecord.getSerial());
		startManagingCursor(cursor);

		((TextView) findViewById(R.id.recording_name)).setText(CardiaxActivity.patientRecord.getName());
		((TextView) findViewById(R.id.recording_code)).setText(CardiaxActivity.patientRecord.getChipNumber());

		// Map Cursor columns to views in row defined in recording_list_item.xml
		String[] fromArray = new String[] { "DateTime", "Info", "Comment" };
		int[] toArray = new int[] { R.id.datetime_entry,
			R.id.type_entry, 0 };

		adapter = new DecoratedCursorAdapter(this, 
				R.layout.recording_list_item, cursor, fromArray, toArray);

		DecoratedCursorAdapter.ViewBinder viewBinder = new DecoratedCursorAdapter.ViewBinder() {
			@Override
			public boolean bind(View view, Cursor cursor, int columnIndex) {
				boolean result = false;
				String columnName = cursor.getColumnName(columnIndex);

				String text;
				// Stored as yyyyMMddHHmmss and shown in the locale's short date and time form; an
				// unparseable value shows "???".
				if ("DateTime".equals(columnName)) {
					String dateTime = cursor.getString(columnIndex);
					try {
						Date d = new SimpleDateFormat("yyyyMMddHHmmss")
							.parse(dateTime);

						DateFormat df = DateFormat
							.getDateTimeInstance(DateFormat.SHORT,
								DateFormat.SHORT);

						text = df.format(d);
					} catch (ParseException e) {
						text = "???";
					}
					((TextView) view).setText(text);
					result = true;
				} else if ("Info".equals(columnName)) {
					int info = cursor.getInt(columnIndex);
					// The text of column 3 is appended after the length. When it is empty, trim
					// drops the trailing spaces and leaves, for example, "8 sec".
					text = cursor.getString(3);
					// 0x80000 is tested first, so a row with both bits set shows 16 sec; with
					// neither bit set it shows 8 sec.
					text = (info & 0x80000) != 0 
						? "16 sec  " + text
						: (info & 0x100000) != 0 
							? "32 sec  " + text
							: "8 sec  " + text;

					((TextView) view).setText(text.trim());
					result = true;
				}

				// Only the two handled columns return true.
				return result;
			}
		};

		adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);

		((ImageButton) findViewById(R.id.recording_start))
			.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(RecordingListActivity.this,
						MonitorActivity.class);
					intent.putExtra("start_mode", "record");
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton optButton = (ImageButton) findViewById(R.id.options_menu);
		// The options button is wired only on Lollipop and later; older versions hide it and keep
		// the menu key handled in onKeyDown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			optButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ContextMenuDialog dialog = new ContextMenuDialog(
						RecordingListActivity.this,
						R.menu.recording_list_menu);
					dialog.setItemListener(RecordingListActivity.this);
					dialog.show();
				}
			});
		} else
			optButton.setVisibility(View.GONE);

		registerForContextMenu(getListView());
		adapter.refreshCount();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		showContextMenu(menuInfo);
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before DbHelper.release, which pairs with the open in onCreate.
		cursor.close();
		cursor = null;
		DbHelper.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The menu key opens the bulk menu in selection mode and the patient menu otherwise, and
		// the event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ContextMenuDialog dialog;
			if (selectionMode) {
				dialog = new ContextMenuDialog(
					RecordingListActivity.this, 
					R.menu.recording_list_menu_selection);
				dialog.setTitle(CardiaxActivity.patientRecord.getName().trim() + " - "
					+ getString(R.string.for_selected_recordings));
				dialog.setIcon(R.drawable.full_page);
			} else {
				dialog = new ContextMenuDialog(
					RecordingListActivity.this,
					R.menu.recording_list_menu);
				dialog.setTitle(CardiaxActivity.patientRecord.getName());
				dialog.setIcon(R.drawable.male_user);
			}
			dialog.setItemListener(RecordingListActivity.this);
			dialog.show();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		DbHelper.open(this);
		// The patient is reloaded and attached to recordStore before the recording row, so the
		// error paths below can build the file path from its file key.
		DbHelper.loadPatientById(CardiaxActivity.patientRecord, CardiaxActivity.patientRecord.getSerial());
		CardiaxActivity.recordStore.patient = CardiaxActivity.patientRecord;
		CardiaxActivity.recordStore.patient.setFileKey(CardiaxActivity.patientRecord.getFileKey());
		DbHelper.loadRecordingById(CardiaxActivity.recordStore, id);
		DbHelper.release();

		try {
			// After a format error the toast is shown and the monitor still opens; a missing file
			// or any other I/O error stops here.
			CardiaxActivity.recordStore.load();
		} catch (DataFormatException e) {
			e.printStackTrace();
			String fullFilePath = StoragePaths.getFilePathWithSuffix(
				CardiaxActivity.recordStore.patient.getFileKey(), 
				CardiaxActivity.recordStore.getDateStamp());

			Toast.makeText(RecordingListActivity.this,
				getString(R.string.file_format_error) + " " + fullFilePath,
				Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			String fullFilePath = StoragePaths.getFilePathWithSuffix(
				CardiaxActivity.recordStore.patient.getFileKey(), 
				CardiaxActivity.recordStore.getDateStamp());

			Toast.makeText(RecordingListActivity.this,
				getString(R.string.file_not_found) + " " + fullFilePath,
				Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		Intent intent = new Intent();
		intent.setClass(RecordingListActivity.this, MonitorActivity.class);
		// The monitor opens with start_mode "static"; the start button and the patient_start menu
		// item use "record".
		intent.putExtra("start_mode", "static");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (listener == null)
			listener = new ActivityHandler(this);
		DeviceDiscovery.setHandler(listener);
		WifiAP.setHandler(listener);
		CardiaxActivity.updateStatus(this);
	}
}
