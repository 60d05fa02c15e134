/*
 * Imports patient and recording files found under the data directory into the database on a
 * background AsyncTask. scan walks directories depth first, descending only into names matched by
 * dirPattern. It sends each file name to filePattern for patient files or timedFilePattern for
 * recordings, and resets the shared PetRecord and Recording before each file. Progress reaches a
 * dialog through publishProgress. Errors go to a main-thread toast and to a capped list shown when
 * the task ends, after which the scan.req file is deleted and a PatientListActivity reloads its
 * patients.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridara.ui.ActivityProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

class RecordingScanner
{
	/**
	 * A directory name must be a single letter or digit, or "data" in any case; the scan root is
	 * checked too.
	 */
	private static final Pattern dirPattern = Pattern.compile("^[[0-9][a-z][A-Z]]$|^[dD][aA][tT][aA]$");
	private static final Pattern filePattern = Pattern.compile("^([[a-z]|[A-Z]|[0-9]]{8}).crm$");
	/**
	 * Group 1 is the 8-character file key and group 2 the 14-digit stamp, which are passed to the
	 * database lookup and to loadFromDir.
	 */
	private static final Pattern timedFilePattern = Pattern.compile("^([[a-z]|[A-Z]|[0-9]]{8})_(\\d{14}).crm$");
	
	private volatile ScanTask task = null;
	private Activity activity = null;
	
	/**
	 * Starts a new scan task straight away; an exception while creating or starting it is printed
	 * and task is cleared. The outer activity is kept only when autoStarted is true.
	 */
	RecordingScanner(Activity activity, Boolean autoStarted)
	{
		if (autoStarted) {
			this.activity = activity;
		}
		try
		{
			if (task == null) {
				task = new ScanTask(activity);
				task.execute(null, null, null);
			}
			else {
				task.setActivity(activity);
			}
		}
		catch(Exception e) {
			task = null;
			e.printStackTrace();
		}
	}

	private class ScanTask extends AsyncTask<Void, Integer, Object> {
		final ActivityProgressDialog progressDialog;
		final Toast toast;
		/**
		 * Toasts are posted to the main looper, because scan runs on the background thread.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		Activity activity;
		
		final ArrayList<String> errors = new ArrayList<String>();
		boolean cancelled = false;
		final PetRecord patient = new PetRecord();
		final Recording recording = new Recording();
		/**
		 * Last published progress, kept so setActivity can publish it again for a new activity.
		 */
		private int progress = 0;
		
		@SuppressLint("ShowToast")
		ScanTask(Activity parent)
		{
			activity = parent;
			progressDialog = new ActivityProgressDialog(parent);
			toast = Toast.makeText(parent, "", Toast.LENGTH_SHORT);
		}
		
		/**
		 * Keeps at most 20 messages plus one "..." entry: the 20th add appends "...", after which
		 * the size is 21 and nothing more is added.
		 */
		private void addError(String error)
		{
			if (errors.size() < 20)
				errors.add(error);
			if (errors.size() == 20)
				errors.add("...");
		}
		
		protected Object scanDataDirectory(Void... voids)
		{
			scan(new File(StoragePaths.getFilePath("data")), 0, 100);
			return null;
		}
		
		void setActivity(Activity parent)
		{
			activity = parent;
			this.publishProgress(progress);
		}

	    /**
	     * Performs a recursive depth first walk of a directory structure, 
	     * descending only into directories named by a single character from 
	     * [a-z], [A-Z] or [0-9] (or "data"), and registers the patient and 
	     * recording files found there.
	     * 
	     * @param f is the file or directory to look at.
	     * @param start is the progress value at the start of this part.
	     * @param end is the progress value at the end of this part.
	     */

	    void scan(File f, int start, int end)
	    {
	    	// Checked on each call, so after a cancel the current file finishes and the walk stops
	    	// before the next one.
	    	if (cancelled) return;
	        if (f.isDirectory())
	        {
	        	progress = start;
		        publishProgress(start);
	        	Matcher dirMatch = dirPattern.matcher(f.getName());
	        	// The name is checked after progress is published, so a skipped directory still
	        	// moves the dialog.
	        	if (!dirMatch.find()) return;
	            File[] fileList = f.listFiles(); 
	            if (fileList != null) 
	            {
	                Arrays.sort(fileList);
	                int count = fileList.length;
	                int i = 0;
		            for (File child : fileList) {
		                // Splits this directory's progress range evenly: with 0..100 and three
		                // children the parts are 0-33, 33-66 and 66-100.
		                int from = (end-start)*(i++)/count + start;
		                int to = (end-start)*(i)/count + start;
			            scan(child, from, to);
		            }
	            }
	        }
	        else {
	            String name = f.getName();
	    		Matcher fileMatch = filePattern.matcher(name);
	        	if (fileMatch.find()) {
	        		patient.reset();
	    			try {
						DbHelper.loadPatientByFileName(patient, fileMatch.group(1));
		    			patient.loadFile(fileMatch.group(1));
						DbHelper.savePatient(patient, false, patient.getSerial());
	    			} catch (Exception e) {
	    				String error;
	    				// Exact class comparison, so subclasses such as FileNotFoundException fall
	    				// through to the unknown-error message.
	    				if (e.getClass() == IOException.class) {
	    					error = activity.getString(R.string.patient_scan_read_error) + " " + fileMatch.group(1) + " " + patient.getName();
	    				}
	    				else if (e.getClass() == DataFormatException.class) {
	    					error = activity.getString(R.string.patient_scan_format_error) + " " + fileMatch.group(1) + " " + patient.getName();
	    				}
	    				else {
	    					error = activity.getString(R.string.patient_scan_unknown_error) + " " + fileMatch.group(1) + " " + patient.getName();
	    				}
	    				addError(error);
	    				handler.post(new ErrorToastRunnable(error));
	    			}
	        	} else {
	        		Matcher timedFileMatch = timedFilePattern.matcher(name);
		        	if (timedFileMatch.find()) {
		        		patient.reset();
		        		recording.reset(patient, true);
		        		try {
							DbHelper.loadPatientByFileName(patient, timedFileMatch.group(1));
			    			// A return of 0 means the database had no entry; only then is the file
			    			// header read and the recording saved.
			    			if (DbHelper.loadRecordingByFileName(recording, timedFileMatch.group(1), timedFileMatch.group(2)) == 0) {
			        			// If the record was not read from the database then it does not exist there 
			        			try {
			        				recording.loadFromDir(timedFileMatch.group(1), timedFileMatch.group(2));
									DbHelper.saveRecording(recording, true, 0);
			        			} catch (FileNotFoundException fe) {
			        				String filePath = StoragePaths.getFilePathWithSuffix(timedFileMatch.group(1), timedFileMatch.group(2)); 
									handler.post(new ErrorToastRunnable(activity.getString(R.string.file_not_found)+" "+filePath));
			        			}
			    			}
	    				} catch (Exception e) {
	    					String error = activity.getString(R.string.patient_scan_recording_data_error) + " " + timedFileMatch.group(1) + " " + patient.getName();
	    					addError(error);
	    					handler.post(new ErrorToastRunnable(error));
	    				}
		        	}
	        	}
	        }
	    }
	    
		protected void updateProgress(Integer... progress)
		{
			progressDialog.setProgress(progress[0]);
		}
		
		protected Object doInBackground(Void... params) {
			return this.scanDataDirectory(params);
		}
			
			
		protected void onPostExecute(Object result)
		{
			progressDialog.dismiss();
			if (errors.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder
					.setTitle(R.string.error)
					.setIcon(R.drawable.warning)
					.setNeutralButton(R.string.close, null);
				    String errorMessages = "";
				    for(String error: errors){
				    	errorMessages += error + "\n";
				    }
				    builder.setMessage(errorMessages);
			    builder.show();
			}
			
			// Runs after the dialog is dismissed and any error list is shown; clearing task
			// afterwards lets a later constructor call start a fresh scan.
			new File(StoragePaths.getBaseDir()+File.separator+"scan.req").delete();
			task = null;
			if (activity.getClass().equals(PatientListActivity.class)) {
				((PatientListActivity) activity).reloadPatients();
			}
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// The database is opened on the UI thread before scanning starts. The dialog cannot be
			// cancelled by back; only the cancel button sets cancelled.
			DbHelper.open(activity);
			progressDialog.setIcon(R.drawable.repeat);
			progressDialog.setTitle(R.string.patient_scan_title);
			progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					cancelled = true;
	            }});
			progressDialog.show();
		}
		
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}
		
		class ErrorToastRunnable implements Runnable {
			final String message;
			ErrorToastRunnable (String message) {
				this.message = message;
			}
			public void run() {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
