/*
 * Runs the ECG monitor screen: a menu whose items follow GraphView.displayMode, starting a capture
 * in demo mode or over the network through TcpDriver, stopping it, saving it, and guarding Back
 * while a capture is unsaved. The static flags started and saved are shared by every instance.
 * startMonitoring sets started and clears saved, saveRecording sets saved, and onDestroy clears
 * both when the activity finishes. Sub-activities report back in onActivityResult by request code:
 * 1 lead choice, 2 device list, 3 connection dialog, 4 settings. startDevice may return early to
 * show a Wi-Fi prompt, then runs again when that prompt reports back.
 */
package com.bridara.crx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridara.ui.ContextMenuDialog;

public class MonitorActivity extends Activity implements DialogInterface.OnCancelListener,
		DialogInterface.OnDismissListener, ContextMenuDialog.ItemListener, ActivityIntListener
{
	/**
	 * Static, so it survives the activity being recreated; only a finishing onDestroy resets it.
	 */
	private static boolean saved = false;
	private static boolean started = false;
	public ProgressBar progressBar = null;
	/**
	 * Set in onResume and cleared in onPause, and read by isMonitorResumed.
	 */
	private static boolean resumed = false;
	/**
	 * Per instance, so the connection prompt shows at most once for each instance.
	 */
	private boolean dialogShown = false;
	int pendingRequests = 0;
	int interpretResult;
	private String ipAddress;
	/**
	 * The display mode as it was when startDevice began. It is restored when startDevice throws or
	 * connectToHost fails.
	 */
	private static GraphView.DisplayMode savedMode;

	private void showToast(int idText)
	{
		String text = getApplicationContext().getResources().getString(idText);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();	
	}
	
	/**
	 * The dialog starts with the whole monitor menu, and this only removes items. NONE keeps start
	 * and settings. STATIC keeps start, save, interpret, parameters, print, send and settings.
	 * RECORD keeps stop and settings. Any other mode removes nothing, and the leads item is never
	 * removed.
	 */
	private void applyMenuState(ContextMenuDialog dlg)
	{
		switch(GraphView.displayMode)
		{
		// no acquisition is currently running
		case NONE:
			setMenuItemVisibility(dlg, true, false, false, false, false, true);
			break;
			
		case STATIC:
			setMenuItemVisibility(dlg, true, false, true, true, true, true);
			break;
			
			// client is currently running data capture
		case RECORD:
			setMenuItemVisibility(dlg, false, true, false, false, false, true);
			break;
			
		default:
			break;
		}	
	}
	
	// the save flag also controls the interpretation and parameter items
	private static void setMenuItemVisibility(ContextMenuDialog dlg,
			boolean start,
			boolean stop,
			boolean save,
			boolean print, 
			boolean send, 
			boolean settings)
	{
		if (!start) {dlg.removeItem(R.id.button_start);}
		if (!stop) {dlg.removeItem(R.id.button_stop);}
		if (!save) {dlg.removeItem(R.id.button_save);}
		if (!save) {dlg.removeItem(R.id.interpret);}
		if (!save) {dlg.removeItem(R.id.parameters);}
		if (!print) {dlg.removeItem(R.id.print);}
		if (!send) {dlg.removeItem(R.id.send_graph);}
		if (!settings) {dlg.removeItem(R.id.settings);}	
	}
	
	public static boolean isMonitorResumed()
	{
		return resumed;
	}
	
	/**
	 * Clearing saved lets each new capture be saved. The header is reset once the recording has
	 * set the store's length.
	 */
	static void startMonitoring()
	{
		MonitorActivity.started = true;
		MonitorActivity.saved = false;
		GraphView.startRecording();	 
		CardiaxActivity.recordStore.resetHeader();
	}
	
	private void startDevice()
	{
		boolean found;
		// Saved before anything else so each failure path below can roll the mode back.
		savedMode = GraphView.displayMode;

		try
		{
			if (GraphView.demoMode)
			{
				// The warning does not block: the capture starts right after the dialog is shown.
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MonitorActivity.this);
				dlgBuilder.setTitle(R.string.warning_demo_mode);
				dlgBuilder.setIcon(R.drawable.warning)
				.setNeutralButton(R.string.close, null);
				dlgBuilder.setMessage(R.string.warning_demo_mode_box).show();
						
				MonitorActivity.startMonitoring();
			}
			else
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				String serialNumber = sharedPref.getString("assigned_serial_number", "");
				String connectionMode = sharedPref.getString("connection_mode","client");

				NetDevice dev = DeviceDiscovery.findDevice(serialNumber);

				if (dev != null)
				{
					// found is true only when the device's network matches the mode. client needs
					// the company net, hotspot needs the hotspot net, and wlan needs neither. Any
					// other mode string gives false.
					switch (connectionMode)
					{
					case "client":
						found = dev.isCompanyNet();
						break;
					case "hotspot":
						found = dev.isHotspotNet();
						break;
					case "wlan":
						found = !dev.isCompanyNet() && !dev.isHotspotNet();
						break;
					default:
						found = false;
						break;
					}
				}
				else
				{
					found = false;
				}

				// In client mode the first call may show the prompt and return. When the prompt
				// reports back through reason 3 or request code 3, startDevice runs again.
				// dialogShown is then true, so it goes on to connect.
				if (connectionMode.equals("client") && showConnectionDialog())
				{
					return;
				}

				if (found)
				{
					// found is only true when dev is non-null, so dev is safe to use here.
					ipAddress = dev.address.getHostAddress();                   
					connectToHost();
				}
				else // no matching device found
				{
					try
					{
						Intent serverIntent = new Intent(this, DeviceListActivity.class);

						serverIntent.putExtra("connect", true);

						serverIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// With no matching device, the user picks one from the list, and the
						// choice returns under request code 2.
						startActivityForResult(serverIntent, 2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}                                       
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			showToast(R.string.msg_device_error_starting);
			GraphView.displayMode = savedMode;
		}
	}

	/**
	 * Returns true only on this instance's first call, and only when the helper reports that it is
	 * prompting.
	 */
	private boolean showConnectionDialog() 
	{
		boolean result = false;
		if (!dialogShown)
		{
			dialogShown = true;
			WifiSettingsHelper helper = new WifiSettingsHelper();
			// The 3 given here is the reason that dispatchActivityEvent and onActivityResult
			// handle by calling startDevice again.
			result = helper.promptAutoSwitch(this, 3, this);
		}
		return result;
	}

	private void connectToHost()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean testSignal = sharedPref.getBoolean("test_signal",false);

		// On failure the driver thread is stopped and the mode is rolled back, so the menu again
		// matches the state before the start.
		if (!TcpDriver.start(this, ipAddress, testSignal))
		{
			TcpDriver.stopThread();
			showToast(R.string.msg_device_not_found);
			GraphView.displayMode = savedMode;
		}
	}

	/**
	 * If the record is not full, a Yes leaves the screen through the base Back handler and skips
	 * the unsaved check. No keeps the capture running. A full record is stopped and cleared at
	 * once.
	 */
	private void stopMonitoring()
	{
		if (!GraphView.isRecordComplete())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MonitorActivity.this);
			builder.setMessage(R.string.monitor_not_full)
			.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					MonitorActivity.super.onBackPressed();
				}
			});
			builder.setNegativeButton(R.string.no, null).show();
		}
		else
		{
			GraphView.stopAndClear();
		}		
	}

	private void saveRecording()
	{
		// Three gates come first: nothing captured since the last start, the capture already
		// saved, or storage not mounted. Each shows a toast and stores nothing.
		if (!MonitorActivity.started)
		{
			showToast(R.string.monitor_no_new);
		}
		else if (MonitorActivity.saved)
		{
			showToast(R.string.monitor_already_saved);
		}
		else
		{
			try
			{
				if (!StoragePaths.isExternalStorageMounted())
				{
					Toast.makeText(this, R.string.sd_card_not_writeable, Toast.LENGTH_LONG).show();
				}
				else
				{
					DbHelper.open(this);
					try
					{
						// The current patient is attached to the store before saving, so the
						// patient file and the recording belong together.
						CardiaxActivity.recordStore.patient = CardiaxActivity.patientRecord;
						// Saves in order: patient file, patient row using the serial from that
						// file, recording file, recording row. saved becomes true only after all
						// four, so an exception leaves it false and allows a retry.
						if (CardiaxActivity.recordStore.patient.saveFile(0))
						{
							new MediaScanHelper(this, CardiaxActivity.recordStore.patient.getFilePath(), "");
							CardiaxActivity.recordStore.setDemoMode(GraphView.demoMode);
							DbHelper.savePatient(CardiaxActivity.patientRecord, false, CardiaxActivity.recordStore.patient.getSerial());
							CardiaxActivity.recordStore.save();
							new MediaScanHelper(this, CardiaxActivity.recordStore.getFilePath(), "");							
							DbHelper.saveRecording(CardiaxActivity.recordStore, true, 0L);
							MonitorActivity.saved = true;
						}
						else
						{
							Log.e("MonitorActivity", "actionSave");
							showToast(R.string.sd_card_not_writeable);
						}
					}
					finally
					{
						// Released after either outcome of the patient save and after an exception.
						DbHelper.release();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	@Override
	public void dispatchActivityEvent(Activity activity, int reason)
	{
		// Reason 3 comes from the Wi-Fi prompt started in showConnectionDialog.
		switch(reason)
		{
		case 3:
			startDevice();
			break;
			
		default:
			break;
		}
	}
	
	public void showMenu(Context context) 
	{
		ContextMenuDialog contextMenuDialog = new ContextMenuDialog(context, R.menu.monitor);
		// The cast needs context to implement ItemListener; onKeyDown passes this activity, which
		// does.
		contextMenuDialog.setItemListener((ContextMenuDialog.ItemListener)context);
		applyMenuState(contextMenuDialog);
		contextMenuDialog.show();
   }

	@Override
	public void onItemSelected(MenuItem item, ContextMenu.ContextMenuInfo menuInfo)
	{			
		Intent intent;
		switch(item.getItemId())
		{
		case R.id.settings:
			intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// During a capture, settings opens with filter_preferences set.
			if (GraphView.displayMode == GraphView.DisplayMode.RECORD)
			{
				intent.putExtra("filter_preferences", true);
			}
			startActivityForResult(intent, 4);
			break;
			
		case R.id.send_graph:
			new EcgPageRenderer(this, CardiaxActivity.patientRecord, CardiaxActivity.recordStore, 
					GraphView.displayOptions, GraphView.getMsecOffset(), EcgPageRenderer.ExportAction.SEND);
			break;

		case R.id.print:
			new EcgPageRenderer(this, CardiaxActivity.patientRecord, CardiaxActivity.recordStore, 
					GraphView.displayOptions, GraphView.getMsecOffset(), EcgPageRenderer.ExportAction.PRINT);
			break;
		
		case R.id.interpret:
			intent = new Intent(this, InterpretActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.parameters:
			intent = new Intent(this, ParametersActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.leads:
			intent = new Intent();
			intent.setClass(this, LeadsSelectionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 1);
			break;

		case R.id.button_start:
			startDevice();
			break;
			
		case R.id.button_stop:
			stopMonitoring();
			break;

		case R.id.button_save:
			saveRecording();
			break;
			
		default:
			break;			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// lead selection
		case 1:
			switch(resultCode)
			{
			case RESULT_OK:
				Bundle extras = data.getExtras();
				int selectedLeads = extras.getInt("leads");
				// Indexes LEAD_SCHEMES by the index that LeadsSelectionActivity returned.
				GraphView.setLeads(LeadsSelectionActivity.LEAD_SCHEMES[selectedLeads]);
				break;

			default:
				break;
			}
			break;

		// device list
		case 2:
			switch(resultCode)
			{
			case RESULT_OK:
				Bundle extras = data.getExtras();
				// The IP chosen in the device list replaces ipAddress before connecting.
				ipAddress = extras.getString("ip");
				connectToHost();
				break;

			case RESULT_CANCELED:
				// If the device list is cancelled while the record is not full, the screen is left
				// without the unsaved check.
				if (!GraphView.isRecordComplete())
				{
					super.onBackPressed();
				}
				break;

			default:
				break;
			}
			break;

		// connection dialog
		case 3:
			// Request code 3 restarts startDevice just as dispatchActivityEvent reason 3 does.
			startDevice();
			break;

		// settings
		case 4:
			// Runs for any result code, since settings may have changed either way.
			GraphView.refresh();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Started but not saved offers three choices. Yes leaves without saving, Save leaves only
		// if the save worked, and No stays.
		if (started && !saved)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MonitorActivity.this);
			builder.setMessage(R.string.monitor_not_saved);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Calls the base handler so this check is not run a second time.
					MonitorActivity.super.onBackPressed();
				}
			});
			builder.setNeutralButton(R.string.button_save, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The screen is left only when saveRecording stored the recording.
					saveRecording();
					if (MonitorActivity.saved)
					{
						MonitorActivity.super.onBackPressed();
					}
				}				
			});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor);
		progressBar = findViewById(R.id.progress);
		ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
		mDrawable.getPaint().setColor(Color.rgb(51, 181, 229));
		ClipDrawable mProgressDrawable = new ClipDrawable(mDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(mProgressDrawable);
		progressBar.setBackgroundColor(Color.BLACK);
		// The bar maximum is seconds times 1000, so 10 gives 10000.
		progressBar.setMax(CardiaxActivity.recordStore.seconds * 1000);
		progressBar.setProgress(0);
		
		// On recreation the mode comes from the bundle written in onSaveInstanceState. A STATIC
		// view only needs a resize.
		if (savedInstanceState != null)
		{	
			GraphView.displayMode = (GraphView.DisplayMode) savedInstanceState.getSerializable("mode");
			
			if (GraphView.displayMode == GraphView.DisplayMode.STATIC)
			{
				GraphView.requestResize();
			}
		}
		else // new creation
		{
			// On a new launch, start_mode record starts the device, and static or no value resizes
			// the view. Any other value, or no extras at all, does nothing.
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				String value = extras.getString("start_mode");
				
				if (value != null)
				{
					if (value.equals("record"))
					{
						startDevice();
					}
					else if (value.equals("static"))
					{
					 	GraphView.requestResize();
					}
				}
				else
				{
					GraphView.requestResize();
				}
			}
		}
	}
	
	@Override
	 protected void onDestroy()
	{
		// Runs only when the activity is really ending and not being recreated. Graph, driver and
		// static flags are then reset, and a recreated instance keeps them.
		if (isFinishing())
		{
			GraphView.stopRecording();
			GraphView.release();
			TcpDriver.stopThread();
			MonitorActivity.saved = false;
			MonitorActivity.started = false;		
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		
		// The menu key opens the custom menu dialog instead of the system menu.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			showMenu(this);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		MonitorActivity.resumed = false;
		super.onPause();
	}

	@Override 
	protected void onResume()
	{		
		super.onResume();
		MonitorActivity.resumed = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.w("onSaveInstanceState", outState.toString());
		Log.w("onSaveInstanceState", Long.toString(CardiaxActivity.patientRecord.getSerial()) + " " + Long.toString(CardiaxActivity.recordStore.getOffset()));	
		outState.putLong("patient_id", CardiaxActivity.patientRecord.getSerial());			
		outState.putLong("recording_id", CardiaxActivity.recordStore.getOffset());
		// The mode is what onCreate reads back when the activity is recreated.
		outState.putSerializable("mode", GraphView.displayMode);		
	}
}
