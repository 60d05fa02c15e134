/*
 * Keeps one shared static SQLite handle for the app's "crx" database and offers patient and
 * recording queries, loads, inserts, updates and deletes on it. open must run before any other
 * method uses the handle. The first successful open creates or migrates the schema, and every open
 * adds to a count of holders that release brings back down. ensureOpen runs one open/release pair
 * to learn, through the created flag, whether the tables were created or their rows wiped. The
 * upsert methods look up an existing row id and pass it to the matching save method, which updates
 * for a nonzero id and inserts otherwise.
 */
package com.bridara.crx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Access patient and recording records stored in SQLite database.
 * @note All methods are static, and work on the database handle defined here.
 */
class DbHelper
{
	/**
	 * Valid only while openCount is above zero; every query method assumes open has been called
	 * and not yet balanced by release.
	 */
	private static SQLiteDatabase database = null;

	/**
	 * Set after the first successful open, so later opens skip schema creation and migration and
	 * only reopen the file.
	 */
	private static boolean initialized = false;
	/**
	 * True when the first open created the tables or deleted old rows during the version upgrade;
	 * ensureOpen reports it and setCreated can change it.
	 */
	private static boolean created = false;
	/**
	 * Number of open calls not yet matched by release; the handle is opened when the count goes
	 * from 0 to 1 and closed when release takes it from 1 to 0.
	 */
	private static int openCount = 0;

	/**
	 * Close the database after use.
	 */
	static public void release() {
		// Only the last holder closes the handle; for example, after two opens the first release
		// just drops the count to 1.
		if (openCount == 1) {
			database.close();
		}
		// The guard keeps an unmatched release from driving the count negative, so such a call
		// does nothing.
		if (openCount > 0) {
			--openCount;
		}
	}

	/**
	 * Open the patient database.
	 * @param ctx Context application instance
	 */
	static public void open(final Context ctx) {
		final Context context = ctx.getApplicationContext();
		// Resolves the app-private database file named crx through the application context.
		final String dbPath = context.getDatabasePath("crx").getPath();

		try {
			// After the first successful open, later calls reopen the file only when no one holds
			// it, and then count the new holder.
			if (initialized) {
				if (openCount == 0) {
					database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				}
				++openCount;
			} else {
				// First-time path: try the existing file and migrate its schema, or create the
				// tables when opening throws SQLiteException.
				try {
					// attempting to open existing database
					database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
					
					// alter database structure
					if (database.getVersion() == 0) {
						// Runs only for version 0 files and before the version-2 check below, so
						// the Info column is added before the rows are deleted.
						try {
							database.execSQL("ALTER TABLE recordings ADD Info INTEGER AFTER Type;");
						} catch (SQLException e) {
							// eat up error if column already exists
						}
					}
					
					// check if database schema needs an update
					if (database.getVersion() < 2) {
						// patients
						database.delete("patients", null, null);
						
						// recordings
						database.delete("recordings", null, null);
						
						// Stamping version 2 right after deleting all patient and recording rows
						// keeps later first opens out of this branch, and created tells ensureOpen
						// callers that the old rows were cleared.
						database.setVersion(2);
						created = true;
					}
				} catch (SQLiteException e) {
					// database open failed, attempting to open new
					database = context.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
					
					// create patient table
					database.execSQL("CREATE TABLE IF NOT EXISTS patients (" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
							" Name VARCHAR(27), " + // 1
							" Code VARCHAR(15), " + // 2
							" Sex CHAR(1), " + // 3
							" Born CHAR(10), " + // 4
							" Height SMALLINT, " + // 5
							" Weight SMALLINT, " + // 6
							" Doctor CHAR(2), " + // 7
							" Diagnosis VARCHAR(20), " + // 8
							" NumberOfRecordings SMALLINT, " + // 9
							" ArchivedRecordings SMALLINT, " + // 10
							" Text TINYINT, " + // 11
							"LastDate CHAR(10), " + // 12
							"FileName CHAR(8));");
					
					// These indexes serve the Name and Code filters and the ordering in
					// searchPatients.
					database.execSQL("CREATE INDEX IF NOT EXISTS Name ON patients(Name);");
					database.execSQL("CREATE INDEX IF NOT EXISTS Code ON patients(Code);");

					// create recordings table
					database.execSQL("CREATE TABLE IF NOT EXISTS recordings (" + 
							"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
							"PatientID INTEGER, " + 
							"DateTime CHAR(19), " + 
							" Type INTEGER, " + 
							"Info INTEGER, " + 
							"Comment VARCHAR(20), " + 
							"FileName VARCHAR(8));");
					// A newly created file reports created so ensureOpen can tell callers the
					// database started empty.
					created = true;
				}

				// These run on both first-open paths, and IF NOT EXISTS makes them no-ops when
				// present; they serve lookups by patient, by file key plus date, and ordering by
				// date.
				database.execSQL("CREATE INDEX IF NOT EXISTS PatientID ON recordings(PatientID);");
				database.execSQL("CREATE INDEX IF NOT EXISTS FileName ON recordings(FileName);");
				database.execSQL("CREATE INDEX IF NOT EXISTS DateTime ON recordings(DateTime);");

				initialized = true; // once opened successfully, keep it that way
				++openCount;
				// The version is set on both first-open paths, including a newly created file, so
				// its next first open skips the Info migration and the wipe.
				database.setVersion(2);
			}
		} catch (SQLException e) {
			// Any SQL failure resets the count, so a failed open leaves no holder to release; if
			// initialized was not yet set, the next open retries the whole setup.
			e.printStackTrace();
			openCount = 0;
		}
	}

	/**
	 * Search patient 
	 * Search keywords matched to name, search keys to patient code.
	 * @param keywords Search terms
	 * @param searchType Search type: 1 by code, 2 by name ordered by latest recording, otherwise by name or code
	 * @return Cursor Cursor object pointing to first result
	 */
	static Cursor searchPatients(CharSequence keywords, int searchType) {
		// Stays null when the query throws, so callers get null rather than an empty cursor in
		// that case.
		Cursor cursor = null;
		try {
			String query = "SELECT _id, Name, Code FROM patients ";
			// The default search (any type other than 1 or 2) binds three arguments: a name
			// prefix, a word inside the name, and the code without spaces. Dots in stored names
			// count as spaces, so "K. Smith" becomes "K  Smith" and matches "Smith" through the "%
			// Smith%" pattern.
			String where = " WHERE REPLACE(Name,'.',' ') LIKE ? COLLATE NOCASE " + "COLLATE LOCALIZED " +
					"OR REPLACE(Name,'.',' ') LIKE ? COLLATE NOCASE " +
					"COLLATE LOCALIZED  " +
					"OR REPLACE(Code, ' ', '') LIKE ? COLLATE NOCASE " ;
			// Names are ordered ignoring case, using the localized collation, with ties broken by
			// Code.
			String orderBy = " ORDER BY Name COLLATE NOCASE " + "COLLATE LOCALIZED ASC, Code";
			if (searchType == 2) {
				// by name, latest recorded patients first
				query = "SELECT p._id, p.Name, p.Code, MAX(r.DateTime) AS DateTime  FROM patients AS p LEFT JOIN recordings AS r ON p._id=r.PatientID ";
				where = " WHERE REPLACE(Name,'.',' ') LIKE ? COLLATE NOCASE " + "COLLATE LOCALIZED " +
						"OR REPLACE(Name,'.',' ') LIKE ? COLLATE NOCASE " +
						"COLLATE LOCALIZED ";
				// Grouping by patient makes MAX(r.DateTime) that patient's latest recording date.
				// The LEFT JOIN keeps patients with no recordings; their DateTime is NULL, which
				// SQLite sorts last in descending order.
				orderBy = " GROUP BY p._id ORDER BY DateTime DESC ";
			} else if (searchType == 1) {
				// by patient code
				query = "SELECT _id, Name, Code FROM patients ";
				where = " WHERE REPLACE(Code, ' ', '') LIKE ? COLLATE NOCASE ";
				// Code search orders by code first and uses names only to break ties.
				orderBy = " ORDER BY Code, Name";
			}

			// A null or empty keyword lists all patients in the chosen order, leaving out the
			// WHERE clause and its bind arguments.
			if (keywords == null || keywords.equals("")) {
				cursor = database.rawQuery(query + orderBy, null);
			} else {
				// The number of bind arguments must match the placeholders in the chosen WHERE
				// clause: two for type 2, one for type 1 and three for the default.
				if (searchType == 2) {
					cursor = database.rawQuery(query + where + orderBy, 
							new String[]{keywords.toString() + "%", 
							"% " + keywords.toString() + "%"});
				} else if (searchType == 1) {
					// Spaces are stripped from the typed code to match the stored code with its
					// spaces removed; for example, "12 34" becomes the pattern "1234%".
					cursor = database.rawQuery(query + where  + orderBy, 
							new String[]{keywords.toString().replaceAll(" ", "") + "%"});
				} else {
					cursor = database.rawQuery(query + where + orderBy, 
							new String[]{keywords.toString() + "%", 
							"% " + keywords.toString() + "%",
							keywords.toString().replaceAll(" ", "") + "%"});
				}
			}
			// The cursor is placed on the first row only when one exists; with no rows it stays
			// before the first.
			if (cursor != null && cursor.getCount()>0 ) {
				cursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			Log.e("DBHelper", "Could not query patients");
		}
		return cursor;
	}

	/**
	 * Search recordings for patient.
	 * @param patientId patient row id
	 * @return Cursor Cursor object pointing to first result
	 */
	static Cursor queryRecordings(long patientId) {
		Cursor cursor = null;

		try {
			final String[] columns = { "_id", "DateTime", "Info", "Comment" };
			String[] selectionArgs = {String.valueOf(patientId)};
			// Rows come back ordered by the DateTime text, ascending, and only the columns needed
			// for a list are read.
			cursor = database.query("recordings", columns, "PatientID = ?", 
					selectionArgs, null, null, "DateTime ASC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			Log.e("DBHelper", "Could not query recordings");
		}
		return cursor;
	}

	/**
	 * Find database row of the patient by file name and save the patient there,
	 * or insert a new row if none is found.
	 *
	 * @param patient patient to look up and save
	 */
	static void upsertPatient(final PetRecord patient) {
		// Zero means no row was found, which makes savePatient insert.
		long id = 0;
		final String table = "patients";
		final String[] columns = { "_id", "FileName"};
		String selection = "FileName = ?";
		// The file key is the lookup key; if several rows share it, the first row returned is
		// used.
		String[] selectionArgs = {patient.getFileKey()};
		final Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				// The serial is set here so the object's id matches the row that the update will
				// target.
				patient.setSerial(id);
			}
			cursor.close();
		}

		// Because modeNew is false, only whether an id was found decides between update and
		// insert.
		savePatient(patient, false, id);
	}

	static void loadPatientById(final PetRecord patient, long id) {
		final String table = "patients";
		final String[] columns = { "_id", "Name", "Code", "Sex", "Born", "Height", "Weight", "Doctor", 
				"Diagnosis", "NumberOfRecordings", "ArchivedRecordings", "Text", "LastDate", "FileName" };
		String selection = "_id = ?";
		String[] selectionArgs = {String.valueOf(id)};
		Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		// Resetting the serial first means a missing row leaves serial 0, which savePatient treats
		// as new; the other fields keep their earlier values.
		patient.setSerial(0);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				patient.setSerial(id);
				// Columns go to the setters in the same pairing that savePatient writes them, so a
				// save followed by a load returns each field to the same setter.
				patient.setName(cursor.getString(cursor.getColumnIndex("Name")));
				patient.setChipNumber(cursor.getString(cursor.getColumnIndex("Code")));
				patient.setSex(cursor.getString(cursor.getColumnIndex("Sex")));
				patient.setBirthDate(cursor.getString(cursor.getColumnIndex("Born")));
				patient.setWeight(cursor.getInt(cursor.getColumnIndex("Height")));
				patient.setHeight(cursor.getInt(cursor.getColumnIndex("Weight")));
				patient.setCoat(cursor.getString(cursor.getColumnIndex("Doctor")));
				patient.setOwner(cursor.getString(cursor.getColumnIndex("Diagnosis")));
				patient.setScore(cursor.getInt(cursor.getColumnIndex("NumberOfRecordings")));
				patient.setRank(cursor.getInt(cursor.getColumnIndex("ArchivedRecordings")));
				patient.setGrade(cursor.getInt(cursor.getColumnIndex("Text")));
				patient.setLocation(cursor.getString(cursor.getColumnIndex("LastDate")));
				patient.setFileKey(cursor.getString(cursor.getColumnIndex("FileName")));
			}
			cursor.close();
		}
	}

	static void loadPatientByFileName(PetRecord patient, String fileName) {
		final String table = "patients";
		final String[] columns = { "_id", "Name", "Code", "Sex", "Born", "Height", "Weight", "Doctor", 
				"Diagnosis", "NumberOfRecordings", "ArchivedRecordings", "Text", "LastDate", "FileName" };
		String selection = "FileName = ?";
		String[] selectionArgs = {fileName};
		Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		// Unlike loadPatientById, the serial comes from the found row's _id; with no match it
		// stays 0.
		patient.setSerial(0);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				patient.setSerial(cursor.getLong(cursor.getColumnIndex("_id")));
				patient.setName(cursor.getString(cursor.getColumnIndex("Name")));
				patient.setChipNumber(cursor.getString(cursor.getColumnIndex("Code")));
				patient.setSex(cursor.getString(cursor.getColumnIndex("Sex")));
				patient.setBirthDate(cursor.getString(cursor.getColumnIndex("Born")));
				patient.setWeight(cursor.getInt(cursor.getColumnIndex("Height")));
				patient.setHeight(cursor.getInt(cursor.getColumnIndex("Weight")));
				patient.setCoat(cursor.getString(cursor.getColumnIndex("Doctor")));
				patient.setOwner(cursor.getString(cursor.getColumnIndex("Diagnosis")));
				patient.setScore(cursor.getInt(cursor.getColumnIndex("NumberOfRecordings")));
				patient.setRank(cursor.getInt(cursor.getColumnIndex("ArchivedRecordings")));
				patient.setGrade(cursor.getInt(cursor.getColumnIndex("Text")));
				patient.setLocation(cursor.getString(cursor.getColumnIndex("LastDate")));
				patient.setFileKey(cursor.getString(cursor.getColumnIndex("FileName")));
			}
			cursor.close();
		}
	}

	static void savePatient(PetRecord patient, boolean modeNew, long id) {
		final String table = "patients";
		final ContentValues v = new ContentValues();

		v.put("Name", patient.getName());
		v.put("Code", patient.getChipNumber());
		v.put("Sex", patient.getSex());
		v.put("Born", patient.getBirthDate());
		v.put("Height", patient.getWeight());
		v.put("Weight", patient.getHeight());
		v.put("Doctor", patient.getCoat());
		v.put("Diagnosis", patient.getOwner());
		v.put("NumberOfRecordings", patient.getScore());
		v.put("ArchivedRecordings", patient.getRank());
		v.put("Text", patient.getGrade());
		v.put("LastDate", patient.getLocation());

		// An insert, chosen by modeNew or by id 0, also writes FileName and stores the new rowid
		// as the serial; SQLiteDatabase.insert returns -1 on failure. An update leaves FileName
		// and the serial unchanged.
		if (modeNew || id == 0) {
			v.put("FileName", patient.getFileKey());
			final long serial = database.insert(table, null, v);
			patient.setSerial(serial);
		} else {
			String whereClause = "_id = ?";
			String[] whereArgs = {Long.toString(id)};
			database.update(table, v, whereClause, whereArgs);
		}
	}

	/**
	 * Find recording in database. If no matching row is found,
	 *  a new one is inserted, otherwise the row is updated.
	 *
	 * @param recording recording object to look up in database
	 */
	static void upsertRecording(Recording recording) {
		Cursor cursor;
		long id = 0;
		final String table = "recordings";
		final String[] columns = { "_id", "PatientID", "FileName" };
		// A recording is identified by its patient's file key plus its date stamp, the same pair
		// used by loadRecordingByFileName.
		String selection = "FileName = ? AND DateTime = ?";
		String[] selectionArgs = {recording.patient.getFileKey(), recording.getDateStamp()};
		cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(cursor.getColumnIndex("_id"));
				}
			}
			cursor.close();
		}

		// An id of 0, meaning no match, makes saveRecording insert a new row.
		saveRecording(recording, false, id);
	}

	static void loadRecordingById(Recording recording, long id) {
		final String table = "recordings";
		final String[] columns = { "_id", "PatientID", "DateTime", "Type", "Info", "Comment", "FileName"};
		String selection = "_id = ?";
		String[] selectionArgs = {String.valueOf(id)};
		final Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// The row id is stored through setOffset, and the patient's serial and file
					// key are filled from the row, so loading a recording also identifies its
					// patient.
					recording.setOffset(id);
					recording.patient.setSerial(cursor.getLong(cursor.getColumnIndex("PatientID")));
					recording.parseDateTime(cursor.getString(cursor.getColumnIndex("DateTime")));
					// The stored integer is the ordinal that saveRecording writes, converted back
					// by LeadConfig.leadSystemOf.
					recording.leadType = LeadConfig.leadSystemOf(cursor.getInt(cursor.getColumnIndex("Type")));
					recording.flags = cursor.getInt(cursor.getColumnIndex("Info"));
					recording.comment = cursor.getString(cursor.getColumnIndex("Comment"));
					recording.patient.setFileKey(cursor.getString(cursor.getColumnIndex("FileName")));
				}
			} else {
				// A missing row is only logged, and the recording keeps its previous field values.
				Log.e("DBHelper", "readRecording by id error");
			}
			cursor.close();
		}
	}

	/**
	 * Load recording by patient file name and date.
	 * @return recording row id, or 0 if not found
	 */
	static long loadRecordingByFileName(Recording recording, String fileName, String dateStamp) {
		long id = 0;
		final String table = "recordings";
		final String[] columns = { "_id", "PatientID", "DateTime", "Type", "Info", "Comment", "FileName"};
		String selection = "FileName = ? AND DateTime = ?";
		// String.valueOf turns a null file name or date into the text "null", so that literal is
		// searched for instead of the call failing.
		String[] selectionArgs = {String.valueOf(fileName), String.valueOf(dateStamp)};
		final Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(cursor.getColumnIndex("_id"));
					recording.patient.setSerial(cursor.getLong(cursor.getColumnIndex("PatientID")));
					recording.parseDateTime(cursor.getString(cursor.getColumnIndex("DateTime")));
					recording.leadType = LeadConfig.leadSystemOf(cursor.getInt(cursor.getColumnIndex("Type")));
					recording.flags = cursor.getInt(cursor.getColumnIndex("Info"));
					recording.comment = cursor.getString(cursor.getColumnIndex("Comment"));
					recording.patient.setFileKey(cursor.getString(cursor.getColumnIndex("FileName")));
				}
			} else {
				Log.e("DBHelper", "readRecording by filename error");
			}
			cursor.close();
		}
		// Returns 0 when nothing matched; unlike loadRecordingById, the row id is not stored in
		// the recording.
		return id;
	}

	static void saveRecording(Recording recording, boolean modeNew, long id) {
		final String table = "recordings";
		final ContentValues v = new ContentValues();

		// PatientID is the patient's serial, so the patient must be saved or loaded first for this
		// link to be nonzero.
		v.put("PatientID", recording.patient.getSerial());
		v.put("DateTime", recording.getDateStamp());
		v.put("Type", recording.leadType.ordinal());
		v.put("Info", recording.flags);
		v.put("Comment", recording.comment);

		// Inserts also write the patient's file key, while updates keep the row's existing
		// FileName.
		if (modeNew || id == 0) {
			v.put("FileName", recording.patient.getFileKey());
			database.insert(table, null, v);
		} else {
			String whereClause = "_id = ?";
			String[] whereArgs = { Long.toString(id) };
			database.update(table, v, whereClause, whereArgs);
		}
	}

	static List<String> listRecordingNames(long patientId)
	{
		final List<String> pathList = new ArrayList<String>();
		final String[] arg = {String.valueOf(patientId)};
		final String[] col = {"_id", "FileName", "DateTime" };
		// Rows are read in date order, and each path is built from FileName (column 1) and
		// DateTime (column 2).
		final Cursor cursor = database.query("recordings", col, "PatientID = ?", arg, null, null, "DateTime");
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and an
		// empty list is returned.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			pathList.add(StoragePaths.getFilePathWithSuffix(cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return pathList;
	}

	/**
	 * Delete recording from database.
	 * @param id recording ID
	 */
	static void deleteRecording(long id)
	{
		String[] args = {String.valueOf(id)};
		database.delete("recordings", "_id = ?", args);
	}

	/**
	 * Delete patient from database.
	 * @param patientId Patient ID
	 */
	static void deletePatient(long patientId)
	{
		// The transaction covers only the row deletions; files removed from storage in the body
		// are not restored if it rolls back.
		database.beginTransaction();
		try {
			String[] args = {String.valueOf(patientId)};
			
			// go through the patient's recordings
			final String[] col = {"_id", "FileName", "DateTime" };
			Cursor cursor = database.query("recordings", col, "PatientID = ?", args, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Each recording file path is built from the stored file key and date, the same
				// way listRecordingNames builds it.
				StoragePaths.deleteFileAndEmptyParents(new File(StoragePaths.getFilePathWithSuffix(cursor.getString(1), cursor.getString(2))));
				cursor.moveToNext();
			}
			cursor.close();
			
			// go through the patient profile
			final String[] col1 = {"_id", "FileName"};
			cursor = database.query("patients", col1, "_id = ?", args, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// The patient's own file path comes from StoragePaths.getPathForId applied to the
				// patient's FileName.
				StoragePaths.deleteFileAndEmptyParents(new File(StoragePaths.getPathForId(cursor.getString(1))));
				cursor.moveToNext();
			}
			cursor.close();
			
			// delete recordings from database
			database.delete("recordings", "PatientID = ?", args);
			
			// delete patient from database
			database.delete("patients", "_id = ?", args);
			
			// Recording rows are deleted before the patient row. The commit happens only if every
			// step above finished without throwing; otherwise endTransaction rolls back the
			// deletions.
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}

	static boolean ensureOpen(final Context ctx) {
		// Before the first successful open, this runs an open/release pair to do the schema setup;
		// after that it only reports created.
		if (!initialized) {
			open(ctx);
			release();
		}
		return created;
	}

	static void setCreated(boolean cr)
	{
		// Lets callers reset the flag so later ensureOpen calls stop reporting a created or wiped
		// database.
		created = cr;
	}
}
