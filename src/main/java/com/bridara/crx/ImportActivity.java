/*
 * Imports a patient and its recordings from a file or content URI that was opened with a VIEW
 * intent. onCreate starts ImportTask, which shows a progress dialog and then reads the stream on a
 * background thread. The patient header is read first and saved, then recordings are read from the
 * same stream in a loop and saved. Each saved file is passed to MediaScanHelper and upserted
 * through DbHelper. Errors become a toast posted to the main looper, and the activity finishes
 * when the task ends.
 */
package com.bridara.crx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class ImportActivity extends Activity
{
	static 
	{
		// Runs once, when the class is first initialized, so the library is loaded before onCreate
		// runs.
		System.loadLibrary("crx");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The main thread does no import work; the task finishes the activity when it is done.
		new ImportTask().execute(null, null, null);
	}

	private class ImportTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * These fields are built when the task is constructed in onCreate, so on the main thread.
		 */
		final ProgressDialog progressDialog = new ProgressDialog(ImportActivity.this);
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * One Toast is reused: each message replaces its text. Each catch runs at most once, so an
		 * import shows at most one message.
		 */
		final Toast toast = Toast.makeText(ImportActivity.this, "", Toast.LENGTH_LONG);
		
		class ToastRunnable implements Runnable 
		{
			final String message;

			ToastRunnable(String text) 
			{
				message = text;
			}

			@Override
			public void run() 
			{
				toast.setText(message);
				toast.show();    
			}
		}

		// the toast has to be shown on the main thread
		private void showMessage(String text)
		{
			// doInBackground runs off the main thread, so the toast is handed to the main-looper
			// handler instead of being shown directly.
			handler.post(new ToastRunnable(text));
		}
		@Override
		protected Void doInBackground(Void ... params)
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			Uri data = intent.getData();
			String message;
			String path = "";
			
			if (Intent.ACTION_VIEW.equals(action))
			{
				InputStream stream = null;
				// Opened before the try so that the finally releases it on every exit, including
				// the early returns.
				DbHelper.open(ImportActivity.this);
				try
				{
					if (intent.getScheme().equals("file"))
					{
						String uri = data.toString();
						path = data.getPath();
						if (path != null)
						{
							File file = new File(path);
							stream = new FileInputStream(file);
						}
						else
						{
							// A file URI with no path is only logged; the finally still runs with
							// a null stream.
							message = "URI not found: " + uri;
							Log.d("TagOpenCrm", message);
							return null;
						}
					}
					else if (intent.getScheme().equals("content"))
					{
						path = data.getPath();
						ContentResolver contentResolver = ImportActivity.this.getContentResolver(); 
						stream = contentResolver.openInputStream(data);
					}
					else
					{
						// Schemes other than file and content are dropped without a message.
						return null;
					}
					
					Recording recordStore = new Recording();
					// The loop below keeps reading from where this read stops.
					recordStore.patient.readBinary(stream, 272L);
					// If the patient file is not saved, no recording is read and no message is
					// shown.
					if (recordStore.patient.saveFile(0))
					{
						new MediaScanHelper(ImportActivity.this, 
								recordStore.patient.getFilePath(), "");
						DbHelper.upsertPatient(recordStore.patient);
						List<String> filenames = new ArrayList<String>();
						filenames.add(recordStore.patient.getFileKey());
						ObjectFileStore.saveImportList(filenames);
						
						boolean done = false;
						// Each pass reads one block and saves it. A read that returns 0 or less
						// ends the loop, but the store from that pass is still saved and upserted.
						while(!done)
						{
							int nReadBytes = recordStore.readStream(stream, false);
							done = (nReadBytes <= 0);
							recordStore.save();
							new MediaScanHelper(ImportActivity.this, 
									recordStore.getFilePath(), "");
							DbHelper.upsertRecording(recordStore);
						}
					}
				} 
				catch (FileNotFoundException e)
				{
					// Each error message ends with the path, which stays empty if it was never
					// set.
					message = getString(R.string.file_not_found) + " " + path;
					showMessage(message);
				}
				catch (IOException e)
				{
					message = getString(R.string.file_read_error) + " " + path;
					showMessage(message);
				}
				catch (DataFormatException e)
				{
					message = getString(R.string.file_format_error) + " " + path;
					showMessage(message);
				}
				finally
				{
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (IOException e)
						{
						}
					}
					DbHelper.release();
				}
			}
			else
			{
				message = "intent was not VIEW: " + action;
				Log.d("TagOpenCrm", message);					
			}
			return null;
		}
		/**
		 * Runs on the main thread after every path through doInBackground, since that method
		 * always returns null.
		 */
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();  
			finish();
		}
		
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setTitle(getString(R.string.app_name));
			progressDialog.setIcon(R.drawable.crx);
			progressDialog.show();
		}
	}
}
