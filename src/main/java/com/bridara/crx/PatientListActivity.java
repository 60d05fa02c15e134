/*
 * Shows the patient list from DbHelper, filtered by the search box and sorted by one of three
 * column orders chosen by CardiaxActivity.patientOrder. From the list the user can open a
 * patient's recordings, open a per-patient menu, edit, email or delete patients.
 * DbHelper.searchPatients produces the cursor behind a DecoratedCursorAdapter, and reloadPatients
 * and the filter provider swap in a new cursor when the search text, sort order or data change.
 * Database work is wrapped in DbHelper.open/release pairs. The shared
 * CardiaxActivity.patientRecord carries the patient being acted on between the menu, the dialogs
 * and the scroll-to-patient logic. Selection mode makes the menus act on checked rows instead of
 * one row. While the activity is started, it watches the storage base directory for a scan request
 * file and applies any pending import list.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridara.ui.ActivityProgressDialog;
import com.bridara.ui.ContextMenuDialog;
import com.bridara.ui.DecoratedCursorAdapter;
import com.bridara.ui.ItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Implements the loader callbacks and the ContextMenuDialog and ItemClickListener callbacks, so
 * every menu item in this screen comes back through onItemSelected.
 */
@SuppressLint("SimpleDateFormat")
public final class PatientListActivity extends ListActivity
implements LoaderManager.LoaderCallbacks,
ContextMenuDialog.ItemListener, ItemClickListener {

	/**
	 * Paired by position with a row of sortColumns: the first column goes into name_entry and the
	 * second into code_entry. For order 2, DateTime lands in code_entry and is formatted by the
	 * view binder.
	 */
	private static final int[] boundViewIds = {
		R.id.name_entry,
		R.id.code_entry
	};
	/**
	 * Always empty, so onCreate and the loader query the full patient list.
	 */
	private final CharSequence	filterText	= "";
	/**
	 * Indexed by CardiaxActivity.patientOrder, so valid orders are 0 to 2; each row lists the two
	 * columns shown for that order.
	 */
	private final static String sortColumns[][] = {
		{ "Name", "Code" },
		{ "Code", "Name" },
		{ "Name", "DateTime" }
	};
	/**
	 * Created once and reused across later onStart calls, which register it again with
	 * DeviceDiscovery and WifiAP.
	 */
	private ActivityHandler	patientListener	= null;
	private DecoratedCursorAdapter	adapter;
	/**
	 * The adapter's current cursor, replaced by reloadPatients and the filter provider; onDestroy
	 * closes whichever one is current at the end.
	 */
	private Cursor					cursor;
	private EditText				searchBox		= null;
	// Records observer
	private FileObserver			fileObserver	= null;
	/**
	 * When true, the options menus act on the checked rows and showPatientMenu shows nothing for a
	 * single row.
	 */
	private boolean					selectionMode	= false;
	/**
	 * Each edit re-filters through the adapter's filter, which ends in the FilterQueryProvider set
	 * in onCreate; afterwards the list jumps back to the first row.
	 */
	private final TextWatcher		searchWatcher	= new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			getListView().setSelection(0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			adapter.getFilter().filter(s);
		}
	};

	// Deletes the patient from the database and unchecks it in the list
	private void removePatient(long patientId) {
		DbHelper.open(this);
		DbHelper.deletePatient(patientId);
		DbHelper.release();
		adapter.setItemChecked(patientId, false);
	}

	/**
	 * Gathers every recording name of the patient and merges them into one file, sent as a single
	 * application/crx attachment addressed to the mail_account preference. With no recordings,
	 * only a toast appears. A null merge result means the file could not be written. On merge
	 * errors the toast names the first recording, and no email is sent.
	 */
	public static void emailRecordings(Activity activity, long patientId) {
		List<String> recordingFileNames = new ArrayList<String>();
		DbHelper.open(activity);
		recordingFileNames.addAll(DbHelper.listRecordingNames(patientId));
		DbHelper.release();
		if (recordingFileNames.size() == 0) {
			Toast.makeText(activity, R.string.email_no_recording, Toast.LENGTH_LONG).show();
		} else {
			List<String> attachments = new ArrayList<String>();
			try {
				String mergedFile = Recording.mergeFiles(recordingFileNames);
				if (null == mergedFile) {
					Toast.makeText(activity, R.string.sd_card_not_writeable, Toast.LENGTH_LONG)
							.show();
					return;
				}
				attachments.add(mergedFile);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(activity, activity.getString(R.string.email_error_sending) + recordingFileNames.get(0),
						Toast.LENGTH_LONG).show();
				return;
			} catch (DataFormatException e) {
				e.printStackTrace();
				Toast.makeText(activity, activity.getString(R.string.file_format_error) + recordingFileNames.get(0),
						Toast.LENGTH_LONG).show();
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity
					.getApplicationContext());
			EmailSender.sendEmail(activity, prefs.getString("mail_account", ""), null, "ECG recording",
					"Recording files", "application/crx", attachments);
		}
	}

	/**
	 * The row id falls back to 0 when no menu info is given. The patient is loaded into the shared
	 * CardiaxActivity.patientRecord, so the menu title and a later confirmDeletePatient title show
	 * that patient.
	 */
	private void showPatientMenu(ContextMenu.ContextMenuInfo menuInfo) {
		long patientId = 0;
		if (null != menuInfo) {
			patientId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		}
		if (!selectionMode) {
			ContextMenuDialog menu = new ContextMenuDialog(this, R.menu.patient_context_menu);
			DbHelper.open(this);
			DbHelper.loadPatientById(CardiaxActivity.patientRecord, patientId);
			DbHelper.release();
			menu.setTitle(CardiaxActivity.patientRecord.getName());
			menu.setIcon(R.drawable.male_user);
			menu.setItemListener(this);
			menu.setMenuInfo(menuInfo);
			menu.show();
		}
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private void confirmDeleteSelected() {
		AlertDialog.Builder confirm_box = new AlertDialog.Builder(this);
		confirm_box.setMessage(R.string.delete_patient_are_you_sure_selected_all);
		confirm_box.setTitle(getString(R.string.delete_selected)).setIcon(R.drawable.remove_male_users);
		confirm_box.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichbutton) {
				class DeleteSelectedTask extends AsyncTask<Void, Integer, Object> {

					/**
					 * Set from the dialog's cancel button on the main thread and checked between
					 * deletions, so the patient being deleted at that moment is still removed.
					 */
					private boolean				cancelled		= false;
					private final ActivityProgressDialog	progressDialog	= new ActivityProgressDialog(
																					PatientListActivity.this);

					/**
					 * Walks the checked ids until the adapter returns an id of 0 or less. Progress
					 * is published before the index grows: with 3 checked rows it reports 0, 1 and
					 * 2.
					 */
					private Object deleteInBackground(Void... params) {
						int index = 0;
						long id = adapter.getFirstCheckedId();
						while (!cancelled && id > 0) {
							removePatient(id);
							publishProgress(index);
							id = adapter.getNextCheckedId();
							++index;
						}
						return null;
					}

					@Override
					protected Object doInBackground(Void... params) {
						return deleteInBackground(params);
					}

					@Override
					protected void onPostExecute(Object result) {
						// The reload drops the deleted rows and rebuilds the cursor after the
						// database is released.
						progressDialog.dismiss();
						// Balances the open made in onPreExecute.
						DbHelper.release();
						reloadPatients();
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Opened here so the whole run sits inside one open/release pair around
						// the removePatient calls.
						DbHelper.open(PatientListActivity.this);
						progressDialog.setIcon(R.drawable.remove_male_user);
						progressDialog.setTitle(R.string.delete_selected);
						// The maximum is the checked count taken before any row is unchecked by
						// removePatient.
						progressDialog.setMax(adapter.getCheckedCount());
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);

						progressDialog.setButton(
								AlertDialog.BUTTON_NEGATIVE,
								getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										cancelled = true;
									}
								});

						progressDialog.show();
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						updateProgress(values[0]);
					}

					private void updateProgress(Integer position) {
						progressDialog.setProgress(position.intValue());
					}
				}

				DeleteSelectedTask task = new DeleteSelectedTask();
				task.execute(null, null, null);
			}
		});

		confirm_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		confirm_box.show();
	}

	@SuppressWarnings("deprecation")
	private void confirmDeletePatient(final long patientId) {
		AlertDialog.Builder confirm_box = new AlertDialog.Builder(this);
		confirm_box.setMessage(R.string.delete_patient_are_you_sure_all);
		confirm_box.setTitle(getString(R.string.delete) + ": " + CardiaxActivity.patientRecord.getName());
		confirm_box.setIcon(R.drawable.remove_male_user);

		confirm_box.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichbutton) {
				removePatient(patientId);
				reloadPatients();
			}
		});

		confirm_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		confirm_box.show();
	}

	/**
	 * Finds the row by a linear search over adapter ids; if the id is not in the current, possibly
	 * filtered, cursor, nothing scrolls.
	 */
	private void scrollToPatient(final long id) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		int count = adapter.getCount();
		int i;
		for (i = 0; i < count; ++i) {
			if (id == adapter.getItemId(i)) {
				break;
			}
		}

		class ScrollToRow implements Runnable {

			private int	row;

			ScrollToRow(int row) {
				this.row = row;
			}

			@Override
			public void run() {
				getListView().setSelection(row);
				getListView().smoothScrollBy(-5, 1);
			}
		}
		// The selection runs 500 ms later through the list's message queue; smoothScrollBy(-5, 1)
		// nudges the list by five pixels after the row is selected.
		if (i < count) {
			ScrollToRow scrollToRow = new ScrollToRow(i);
			getListView().postDelayed(scrollToRow, 500);
		}
	}

	/**
	 * Re-queries with the current search text and sort order, then rebinds the adapter to that
	 * order's columns and refreshes its count.
	 */
	void reloadPatients() {
		DbHelper.open(this);
		cursor = DbHelper.searchPatients(searchBox.getText().toString(), CardiaxActivity.patientOrder);
		DbHelper.release();
		adapter.setCursorAndColumns(cursor, sortColumns[CardiaxActivity.patientOrder], boundViewIds);
		adapter.refreshCount();
	}

	/**
	 * The loader's cursor is ignored here; the adapter keeps the cursor set by onCreate,
	 * reloadPatients or the filter.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
	}

	@Override
	public void onItemSelected(MenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
		long patientId = 0;
		if (menuInfo != null) {
			patientId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		}
		switch (item.getItemId()) {
			case R.id.settings: {
				Intent newIntent = new Intent();
				newIntent.setClass(this, SettingsActivity.class);
				startActivity(newIntent);
				break;
			}
			case R.id.patient_start: {
				Intent intent = new Intent();
				intent.setClass(this, MonitorActivity.class);
				intent.putExtra("start_mode", "record");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			}
			case R.id.patient_edit: {
				Intent intent = new Intent();
				intent.setClass(this, PatientEditActivity.class);
				intent.putExtra("new", false);
				intent.putExtra("id", patientId);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 3);
				break;
			}
			case R.id.patient_delete: {
				if (selectionMode) {
					confirmDeleteSelected();
				} else {
					confirmDeletePatient(patientId);
				}
				break;
			}
			case R.id.mail_send: {
				if (selectionMode) {
					// Sends one email per checked patient, each built by emailRecordings.
					for (long id = adapter.getFirstCheckedId(); id > 0; id = adapter.getNextCheckedId()) {
						emailRecordings(this, id);
					}
				} else {
					emailRecordings(this, patientId);
				}
				break;
			}
			case R.id.patient_rescan: {
				// Rescans recordings, then re-queries so patients added by the scan can appear.
				new RecordingScanner(this, true);
				reloadPatients();
				break;
			}
			case R.id.patient_order: {
				AlertDialog.Builder orderBox = new AlertDialog.Builder(this);
				orderBox.setTitle(getString(R.string.settings_patient_order));
				orderBox.setIcon(R.drawable.sort);
				orderBox.setSingleChoiceItems(R.array.settings_patient_order_array,
						CardiaxActivity.patientOrder, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								CardiaxActivity.patientOrder = which;

								// Checks are cleared before the reload because rows move when the
								// order changes. The reload gives the adapter the new order's
								// columns before clearing the box fires searchWatcher's filter.
								adapter.uncheckAll();
								reloadPatients();
								searchBox.setText("");
							}
						});

				orderBox.show();
				break;
			}
			case R.id.patient_selection:
				// Toggles selection mode and shows or hides the selection view to match.
				selectionMode = !selectionMode;
				adapter.setSelectionMode(selectionMode);
				findViewById(R.id.selection).setVisibility(
						selectionMode ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		showPatientMenu(new AdapterView.AdapterContextMenuInfo(view, position, id));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1: // Opening recordings
				reloadPatients();
				switch (resultCode) {
					case RESULT_FIRST_USER:
						scrollToPatient(CardiaxActivity.patientRecord.getSerial());
						break;
					default:
						break;
				}
				break;
			case 2: // create new patient
			case 3: // edit patient
				reloadPatients();
				switch (resultCode) {
					case RESULT_OK:
						scrollToPatient(CardiaxActivity.patientRecord.getSerial());
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_list);

		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);

		getListView().setTextFilterEnabled(true);

		DbHelper.open(this);
		cursor = DbHelper.searchPatients(filterText, CardiaxActivity.patientOrder);
		adapter = new DecoratedCursorAdapter(this, R.layout.patient_list_item, cursor,
				sortColumns[CardiaxActivity.patientOrder],
				boundViewIds);
		// Each filter run re-queries with the typed text. It clears checks because row positions
		// change, and it resets the adapter's total count to the new cursor's size.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				DbHelper.open(PatientListActivity.this);
				cursor = DbHelper.searchPatients(constraint, CardiaxActivity.patientOrder);
				DbHelper.release();
				adapter.uncheckAll();
				adapter.setTotalCount(cursor.getCount());
				return cursor;
			}
		});
		// Formats only the DateTime column: a null value shows the no-recording text, a 14-digit
		// yyyyMMddHHmmss stamp becomes a short local date-time, and a parse failure leaves "???".
		// Returning false lets the adapter bind other columns itself.
		DecoratedCursorAdapter.ViewBinder binder = new DecoratedCursorAdapter.ViewBinder() {

			@Override
			public boolean bind(View view, Cursor cursor, int index) {
				if ("DateTime".equals(cursor.getColumnName(index))) {
					// Null when the patient has no recording
					String dateTimeText = cursor.getString(index);
					String label = "???";
					try {
						if (null == dateTimeText) {
							label = getString(R.string.no_recording_message);
						} else {
							Date dateTime = new java.text.SimpleDateFormat("yyyyMMddHHmmss")
									.parse(dateTimeText);
							label = java.text.DateFormat.getDateTimeInstance(
									java.text.DateFormat.SHORT,
									java.text.DateFormat.SHORT).format(
									dateTime);
						}
					} catch (java.text.ParseException e) {
					}
					((TextView) view).setText(label);
					return true;
				} else {
					return false;
				}
			}
		};
		adapter.setViewBinder(binder);
		setListAdapter(adapter);
		// Starts loader 0, whose result onCursorLoaded does not use.
		getLoaderManager().initLoader(0, null, this);
		getListView().setFastScrollEnabled(true);

		ImageButton patientAddButton = (ImageButton) findViewById(R.id.patient_add);
		patientAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent newIntent = new Intent();

					newIntent.setClass(PatientListActivity.this, PatientEditActivity.class);
					newIntent.putExtra("new", true);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(newIntent, 2);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Options menu button
		ImageButton options = (ImageButton) findViewById(R.id.options_menu);
		// The on-screen options button appears only from Lollipop on; on older devices it is
		// hidden, and the menu key handled in onKeyDown opens the same menus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			options.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContextMenuDialog menu;
					if (selectionMode) {
						menu = new ContextMenuDialog(PatientListActivity.this,
								R.menu.patient_list_menu_selection);
						menu.setTitle(R.string.for_selected_patients);
						menu.setIcon(R.drawable.male_users);
					} else {
						menu = new ContextMenuDialog(PatientListActivity.this,
								R.menu.patient_list_menu);
					}
					menu.setItemListener(PatientListActivity.this);
					menu.show();
				}
			});
		} else {
			options.setVisibility(View.GONE);
		}

		adapter.refreshCount();
		registerForContextMenu(getListView());

		// Any extras at all, whatever their content, reopen the recording list of the current
		// patientRecord with request code 1, after queuing a scroll to that patient.
		if (getIntent().getExtras() != null) {
			scrollToPatient(CardiaxActivity.patientRecord.getSerial());
			Intent newIntent = new Intent();
			Bundle patientIdData = new Bundle();
			newIntent.setClass(this, RecordingListActivity.class);
			patientIdData.putLong("patient_id", CardiaxActivity.patientRecord.getSerial());
			newIntent.putExtras(patientIdData);
			startActivityForResult(newIntent, 1);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		showPatientMenu(menuInfo);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CursorLoader(this) {

			@Override
			public Cursor loadInBackground() {
				DbHelper.open(PatientListActivity.this);
				Cursor cursor = DbHelper.searchPatients(filterText, CardiaxActivity.patientOrder);
				DbHelper.release();
				return cursor;
			}

		};
	}

	@Override
	protected void onDestroy() {
		searchBox.removeTextChangedListener(searchWatcher);
		cursor.close();
		cursor = null;
		DbHelper.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ContextMenuDialog menu;
			if (selectionMode) {
				menu = new ContextMenuDialog(this, R.menu.patient_list_menu_selection);
				menu.setTitle(R.string.for_selected_patients);
				menu.setIcon(R.drawable.male_users);
			} else {
				menu = new ContextMenuDialog(this, R.menu.patient_list_menu);
			}
			menu.setItemListener(this);
			menu.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(this, RecordingListActivity.class);
		bundle.putLong("patient_id", id);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (null == patientListener) {
			patientListener = new ActivityHandler(this);
		}
		DeviceDiscovery.setHandler(patientListener);
		WifiAP.setHandler(patientListener);
		CardiaxActivity.updateStatus(this);
		// Initialize records observer
		fileObserver = new FileObserver(StoragePaths.getBaseDir()) {
			final Activity activity = PatientListActivity.this;

			@Override
			public void onEvent(int event, String path) {
				if (((event == FileObserver.CREATE) || (event == FileObserver.MOVED_TO))
						&& path.equals("scan.req")) {
					// Events arrive on the observer's thread; the scan's dialogs need the main thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							new RecordingScanner(activity, true);
						}
					});
				}
			}
		};
		fileObserver.startWatching();
		if ((new File(StoragePaths.getBaseDir() + File.separator + "scan.req")).exists()) {
			new RecordingScanner(this, true);
		}
		List<String> patientFiles = ObjectFileStore.loadImportList();
		if (null != patientFiles && patientFiles.size() > 0) {
			if (!selectionMode) {
				selectionMode = !selectionMode;
				adapter.setSelectionMode(selectionMode);
				findViewById(R.id.selection).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
			}
			adapter.uncheckAll();
			DbHelper.open(this);
			PetRecord patientRecord = new PetRecord();
			for (String fileName : patientFiles) {
				// The reset clears the previous file's fields before each lookup by file name.
				patientRecord.reset();
				DbHelper.loadPatientByFileName(patientRecord, fileName);
				adapter.setItemChecked(patientRecord.getSerial(), true);
			}
			DbHelper.release();
			adapter.notifyDataSetChanged();
			// The total count is set from the current cursor after the checks are redrawn.
			adapter.setTotalCount(cursor.getCount());
			ObjectFileStore.clearImportList();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != fileObserver) {
			fileObserver.stopWatching();
		}
	}

}
