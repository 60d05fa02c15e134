/*
 * Lets the user create or edit one pet record and save it to a file and the database. On creation
 * it reads the "new" and "id" extras. For an existing record it loads the record through DbHelper
 * and fills the form, turning the stored yyyy-MM-dd birth date into the locale's long date format.
 * The save click copies the form back into the same record and writes the file. Only if the file
 * write succeeds does it update the database and the static CardiaxActivity.patientRecord, then
 * return RESULT_OK.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class PatientEditActivity extends Activity {

	/**
	 * One instance is filled by the load in onCreate and then overwritten field by field in the
	 * save click, so fields with no form control keep their loaded values.
	 */
	private PetRecord patient;
	/**
	 * Stays false when the intent has no extras, so that case takes the edit path with patientId
	 * 0.
	 */
	private boolean isNew;
	private long patientId = 0;

	/**
	 * Removes only trailing whitespace, e.g. "Rex  " becomes "Rex"; leading spaces are kept.
	 */
	private String stripTrailingSpaces(String s) {
		return s.replaceAll("\\s+$", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_edit);

		// fill spinner
		Spinner spinner = (Spinner) findViewById(R.id.spinner_sex);
		// Spinner positions follow the resource array order, and both sexCode() and
		// setSexFromCode() use these positions.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.spinner_sex_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// open the date picker when the birth date field is clicked
		EditText editBorn = (EditText) findViewById(R.id.edittext_born);
		editBorn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog id 0 is the only id that onCreateDialog builds.
				showDialog(0);
			}
		});

		// get extras
		patient = new PetRecord();
		Bundle extras = getIntent().getExtras(); 
		// A missing "new" extra leaves isNew false, so the record is loaded as an edit.
		if (extras != null) isNew = extras.getBoolean("new");
		if (!isNew) {
			if (extras != null) patientId = extras.getLong("id");
			DbHelper.open(this);
			DbHelper.loadPatientById(patient, patientId);
			DbHelper.release();
			
			((EditText) findViewById(R.id.edittext_name)).setText(
					stripTrailingSpaces(patient.getName()));
			((EditText) findViewById(R.id.edittext_code)).setText(
					stripTrailingSpaces(patient.getChipNumber()));
			((Spinner) findViewById(R.id.spinner_sex)).setSelection(patient.sexCode(), true);
			// Stays empty when the stored date does not parse as yyyy-MM-dd, for example an empty
			// string, so the field shows nothing.
			String sBirth = "";
			try {
				Date dtBirth = new SimpleDateFormat("yyyy-MM-dd").parse(
						patient.getBirthDate());
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				sBirth = df.format(dtBirth);
			} catch (java.text.ParseException e) {}
			((EditText) findViewById(R.id.edittext_born)).setText(sBirth);
			((EditText) findViewById(R.id.edittext_height)).setText(String.format(
					Locale.getDefault(), "%d", patient.getWeight()));
			((EditText) findViewById(R.id.edittext_weight)).setText(String.format(
					Locale.getDefault(), "%d", patient.getHeight()));
			((EditText) findViewById(R.id.edittext_doctor)).setText(
					stripTrailingSpaces(patient.getCoat()));
			((EditText) findViewById(R.id.edittext_diagnosis)).setText(
					stripTrailingSpaces(patient.getOwner()));
		}

		// save button
		Button button = (Button) findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked before any field is copied, so an unmounted card leaves the record
				// unchanged.
				if (!StoragePaths.isExternalStorageMounted()) {
					Toast.makeText(
							PatientEditActivity.this,
							R.string.sd_card_not_writeable,
							Toast.LENGTH_LONG).show();
					return;
				}
				patient.setName(((EditText) findViewById(R.id.edittext_name))
						.getText().toString());
				patient.setChipNumber(
						((EditText) findViewById(R.id.edittext_code)).getText().toString());
				patient.setSexFromCode(((Spinner) findViewById(R.id.spinner_sex)).
						getSelectedItemPosition());
				// Reverses the load conversion: long-format text goes back to yyyy-MM-dd, and
				// unparseable text is stored as an empty date.
				String sBorn = ((EditText) findViewById(R.id.edittext_born)).getText().toString();
				try {
					Date dtBirth = DateFormat.getDateInstance(
							DateFormat.LONG).parse(sBorn);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					patient.setBirthDate(df.format(dtBirth));
				} catch (java.text.ParseException e) {
					patient.setBirthDate("");
				}
				// Empty or non-integer text such as "12.5" throws NumberFormatException and is
				// stored as 0.
				try {
					patient.setWeight(Integer.parseInt(
							((EditText) findViewById(R.id.edittext_height)).
							getText().toString()));
				} catch (NumberFormatException e) {
					patient.setWeight(0);
				}
				try {
					patient.setHeight(Integer.parseInt(
							((EditText) findViewById(R.id.edittext_weight)).
							getText().toString()));
				} catch (NumberFormatException e) {
					patient.setHeight(0);
				}
				patient.setCoat(((EditText) findViewById(R.id.edittext_doctor)).getText().toString());
				patient.setOwner(((EditText) findViewById(R.id.edittext_diagnosis)).getText().toString());
				// A file key is generated only for new records, and before saveFile, which runs
				// next.
				if (isNew) patient.generateFileKey();
				
				Intent data = new Intent();
				data.putExtra("patient_data", 0);
				boolean saved;
				// The database and the shared record are updated only after the file is written. A
				// failed write is logged and told, and the activity stays open.
				saved = patient.saveFile(0);
				if (saved) {
					new MediaScanHelper(PatientEditActivity.this,
							patient.getFilePath(), "");
					DbHelper.open(v.getContext());
					DbHelper.savePatient(patient, isNew, patientId);
					DbHelper.release();
					// Other screens read the saved record through this static field, and it is set
					// only after the file and database writes.
					CardiaxActivity.patientRecord = patient;
				} else {
					Log.e("PatientEditActivity", "button_save");
					Toast.makeText(
							PatientEditActivity.this,
							R.string.sd_card_not_writeable,
							Toast.LENGTH_LONG).show();
					return;
				}
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		// cancel button
		button = (Button) findViewById(R.id.button_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * DatePicker months are zero-based like Calendar.set, so no offset is applied. The time of day
	 * is the current time, but only the date is formatted.
	 */
	final private DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			String s = df.format(calendar.getTime());
			((EditText) findViewById(R.id.edittext_born)).setText(s);
		}
	};

	/**
	 * Covers the deprecated Date(int, int, int) constructor and the managed-dialog callback.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		String sBorn;
		Calendar cdr;
		Date dtBorn;
		Dialog dialog = null;

		// Any id other than 0 falls through and returns null.
		switch (id) {
		case 0:
			sBorn = ((EditText) findViewById(R.id.edittext_born)).getText().toString();
			try {
				dtBorn = DateFormat.getDateInstance(DateFormat.LONG).parse(sBorn);
			} catch (java.text.ParseException e) {
				// default birth date: 2000/01/01
				dtBorn = new Date(100, 0, 1);
			}
			// The picker starts at the date already typed, or at the default when that text does
			// not parse in the long format.
			cdr = Calendar.getInstance();
			cdr.setTime(dtBorn);
			dialog = new DatePickerDialog(this, dateSetListener,
						cdr.get(Calendar.YEAR),
						cdr.get(Calendar.MONTH),
						cdr.get(Calendar.DATE));
			break;
		}
		return dialog;
	}
}
