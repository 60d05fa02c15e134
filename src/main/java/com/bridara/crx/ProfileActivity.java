/*
 * Reads six device profiles over TCP, shows them in six row views, and writes the edited values
 * back. A read starts when the screen is created. readProfiles and sendProfiles use the address of
 * the only discovered device, or open the device list; the picked address comes back through
 * onActivityResult and readMode routes it. runProfileSync puts the resolved host into
 * TcpDriver.host and runs the transfer on an AsyncTask behind a progress dialog. A read fills the
 * static profiles array and profilesLoaded, which showProfiles copies into the views. A write
 * copies the views back into that same array, so a read must have allocated it first.
 */
package com.bridara.crx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.TreeSet;

public class ProfileActivity extends Activity
{
	/**
	 * Set by readProfiles and sendProfiles before the device list opens, then read in
	 * onActivityResult to choose reading or writing. Like the next two fields it is static, so its
	 * value outlives any one instance.
	 */
	private static boolean readMode;
	private static boolean profilesLoaded = false;
	private static Session[] profiles = null;
	/**
	 * True when bit 12 of TcpDriver.hardwareId was clear at the last read; it decides whether
	 * slots 0 and 1 are shown.
	 */
	private boolean apMode;
	private boolean destroyed = false;
	/**
	 * Row view ids in slot order; index i here is profile slot i everywhere in this class.
	 */
	private final int[] profileViewIds = new int[] { R.id.profile_0, R.id.profile_1,
			R.id.profile_2, R.id.profile_3, R.id.profile_4, R.id.profile_5 };

	private void readProfile(String ip) throws IOException {
		// Send is disabled before the read starts, and showProfiles enables it again only after
		// all six slots were read.
		profilesLoaded = false;
		findViewById(R.id.send_profile).setEnabled(profilesLoaded);
		runProfileSync(ip, true);
	}

	/**
	 * Copies the trimmed text one byte per char, keeping the low 8 bits of each char and cutting
	 * off at array.length. Bytes past the text keep their old content. With array length 4 and
	 * input " ab ", [0] and [1] become 'a' and 'b', and [2] and [3] are left unchanged. Returns the
	 * trimmed text's length.
	 */
	private int copyToBytes(byte[] array, CharSequence input) {
		String str = String.valueOf(input).trim();
		int length = str.length();
		for (int i = 0; i < array.length; i++)
			if (i < length)
				array[i] = (byte) str.charAt(i);
		return length;
	}

	private boolean runProfileSync(String ip, boolean read) throws IOException {
		// Returns false without starting a transfer when the address does not resolve; both
		// callers ignore the result.
		TcpDriver.host = InetAddressUtils.resolveHost(ip);
		if (TcpDriver.host == null)
			return false;

		// Transfer the profiles off the UI thread
		new AsyncTask<Boolean, Void, Void>() {
			private final ProgressDialog dialog = new ProgressDialog(
					ProfileActivity.this);

			@Override
			protected Void doInBackground(Boolean... params) {
				try {
					if (TcpDriver.connect(ProfileActivity.this)) {
						if (params[0]) {
							// Shift binds tighter than &, so the mask is 0x1000: a hardwareId of
							// 0x1000 gives apMode false, and 0x0FFF gives true.
							apMode = (TcpDriver.hardwareId & 1 << 12) == 0;
							profilesLoaded = false;
							if (profiles == null) {
								profiles = new Session[6];
							}
							boolean success = true;
							// Stops at the first failed slot. Later slots keep whatever they held,
							// and profilesLoaded stays false, so nothing is shown.
							for (int i = 0; i < 6 && success; i++) {
								if (profiles[i] == null) {
									profiles[i] = new Session();
								}
								success = TcpDriver.readProfile(i, profiles[i]);
							}
							profilesLoaded = success;
						} else {
							if (profiles != null) {
								boolean success = true;
								// Writes in slot order and stops at the first failure; ping runs
								// only when all six were written.
								for (int i = 0; i < 6 && success; i++)
									success = TcpDriver.writeProfile(profiles[i]);

								if (success)
									TcpDriver.ping();
							}
						}
						// Closed whether or not the transfer succeeded; on an IOException the
						// catch closes it instead.
						TcpDriver.closeSocket();
					}
				} catch (IOException e) {
					e.printStackTrace();
					TcpDriver.closeSocket();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog.setMessage(getString(R.string.please_wait));
				dialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// A destroyed activity (e.g. rotated) has lost its window; its new instance reads
				// the profiles again.
				if (destroyed)
					return;
				if (profilesLoaded)
					showProfiles();

				dialog.dismiss();
			}
		}.execute(read);

		return true;
	}

	private void writeProfile(String ip) throws IOException {
		for (int i = 0; i < 6; i++) {
			View profileView = findViewById(profileViewIds[i]);
			// Each session is stamped with its slot index before it is sent.
			profiles[i].slot = (byte) i;
			CheckBox checkBox = profileView.findViewById(R.id.check);
			profiles[i].ready = checkBox.isChecked();

			// Only slots 2 to 5 take a name and password. nameLength and passwordLength get the
			// trimmed length that copyToBytes returns, so "ab " copies 2 bytes and sets nameLength to 2.
			if (i >= 2) {
				CharSequence name = ((EditText) profileView.findViewById(R.id.name)).getText();
				profiles[i].nameLength = (byte) copyToBytes(profiles[i].name, name);
				CharSequence pass = ((EditText) profileView.findViewById(R.id.pass)).getText();
				profiles[i].passwordLength = (byte) copyToBytes(profiles[i].password, pass);
			}
		}

		runProfileSync(ip, false);
	}

	public void ButtonOnClick(View view) {
		updateApMode();
	}

	private void updateApMode() {
		boolean anyChecked = false;
		for (int i = 0; i < 6; i++) {
			View profileView = findViewById(profileViewIds[i]);
			CheckBox checkBox = profileView.findViewById(R.id.check);
			if (checkBox.isChecked()) {
				anyChecked = true;
				break;
			}
		}
		CheckBox apModeBox = findViewById(R.id.profiles_ap_mode);
		// With no ready slot the AP mode box is checked and locked; any ready slot unchecks it and
		// lets the user change it.
		apModeBox.setChecked(anyChecked ? false : true);
		apModeBox.setEnabled(anyChecked ? true : false);
	}

	private void readProfiles() {
		readMode = true;
		TreeSet<NetDevice> devices = DeviceDiscovery.getDevices();

		// With exactly one discovered device its address is used directly; with none or several
		// the user picks one from the device list.
		if (devices.size() == 1) {
			try {
				readProfile(devices.first().address.getHostAddress());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			openDeviceList();
	}

	private void sendProfiles() {
		readMode = false;
		TreeSet<NetDevice> devices = DeviceDiscovery.getDevices();

		if (devices.size() == 1) {
			try {
				writeProfile(devices.first().address.getHostAddress());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			openDeviceList();
	}


	/*
	 * After devices discovery procedure, show discovered devices
	 */
	private void openDeviceList() {
		try {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			serverIntent.putExtra("connect", true);
			serverIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 2 is the one onActivityResult handles; the picked address arrives as
			// the "ip" extra.
			startActivityForResult(serverIntent, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProfiles() {
		for (int i = 0; i < 6; i++) {
			View profileView = findViewById(profileViewIds[i]);
			((CheckBox) profileView.findViewById(R.id.check)).setChecked(profiles[i].ready);
			if (i < 2) {
				((TextView) profileView.findViewById(R.id.name)).setText(new String(profiles[i].name).trim());
				// The two fixed slots are shown only in AP mode.
				profileView.setVisibility(apMode ? View.VISIBLE : View.GONE);
			} else {
				((EditText) profileView.findViewById(R.id.name)).setText(new String(profiles[i].name).trim(), TextView.BufferType.EDITABLE);
				((EditText) profileView.findViewById(R.id.pass)).setText(new String(profiles[i].password).trim(), TextView.BufferType.EDITABLE);
			}
		}
		updateApMode();
		findViewById(R.id.send_profile).setEnabled(profilesLoaded);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2:
			switch (resultCode) {
			case Activity.RESULT_OK:
				try {
					String ip = data.getExtras().getString("ip");
					if (readMode)
						readProfile(ip);
					else
						writeProfile(ip);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		WifiClientController.turnOffWifiIfAutoOff(getApplicationContext());
		// Marks the instance so that a transfer still running skips its view updates.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		findViewById(R.id.read_profile)
			.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { readProfiles(); }
			});
		findViewById(R.id.send_profile)
			.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					if (profiles != null) sendProfiles(); 
				}
			});
		findViewById(R.id.profiles_ap_mode)
			.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) {
				// Checking AP mode clears all six ready boxes and disables the box itself; only
				// updateApMode enables it again.
				if (((CheckBox) view).isChecked()) {
					for (int i = 0; i < 6; i++) {
						View profileView = findViewById(profileViewIds[i]);
						((CheckBox) profileView.findViewById(R.id.check)).setChecked(false);
					}
					view.setEnabled(false);
				}
			}});

		// A read starts as soon as the screen is built.
		readProfiles();
	}

}
