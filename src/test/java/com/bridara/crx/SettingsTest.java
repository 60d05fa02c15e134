/*
 * Drives SettingsActivity under Robolectric and checks preference summaries, the enabling rules
 * between preferences and the reset action. The default SharedPreferences are the state shared by
 * test and activity. The first test reaches the screen the way the main screen does, through the
 * intent CardiaxActivity started. The second uses a bare intent, and the demo and test mode
 * entries differ between the two.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {
	/**
	 * performClick needs the preference screen, so the helpers look each key up on the running
	 * activity.
	 */
	static void click(SettingsActivity settings, String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	static String summary(SettingsActivity settings, String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	static boolean checked(SettingsActivity settings, String key) {
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	@Test
	public void fullScreenFromMainScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Preferences are seeded before either activity is built, so the screen reads them when it
		// is created.
		prefs.edit().putString("assigned_serial_number", "1224061501").putBoolean("60Hz", true).apply();
		CardiaxActivity main = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		main.findViewById(R.id.menu_settings).performClick();
		// The intent the main activity started is reused, so any extras it set reach the settings
		// screen.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Name", summary(settings, "patient_order"));
		assertEquals("16 seconds", summary(settings, "recording_seconds"));
		assertEquals("1224061501", summary(settings, "assigned_serial_number"));
		((ListPreference) settings.findPreference("connection_mode")).setValue("hotspot");
		// Switching to hotspot must update the summary and change which of the two automatic Wi-Fi
		// options is enabled.
		assertEquals("Hotspot", summary(settings, "connection_mode"));
		assertTrue(settings.findPreference("auto_ap_on").isEnabled());
		assertFalse(settings.findPreference("auto_wifi_on_on_app_start").isEnabled());
		((EditTextPreference) settings.findPreference("mail_account")).setText("vet@example.com");
		assertEquals("vet@example.com", summary(settings, "mail_account"));

		click(settings, "delete_assigned_serial_number");
		// Deleting leaves an empty string rather than removing the key, and the summary falls back
		// to the select-device prompt.
		assertEquals("", prefs.getString("assigned_serial_number", null));
		assertEquals(settings.getString(R.string.settings_summary_select_device), summary(settings, "assigned_serial_number"));

		assertFalse(checked(settings, "60Hz"));
		// The 50Hz and 60Hz boxes are exclusive: checking one unchecks the other.
		click(settings, "60Hz");
		assertTrue(checked(settings, "60Hz") && !checked(settings, "50Hz"));
		click(settings, "50Hz");
		assertTrue(checked(settings, "50Hz") && !checked(settings, "60Hz"));

		assertTrue(settings.findPreference("demo_mode").isEnabled());
		// With test_mode unset, its preference is absent from the screen rather than merely
		// disabled.
		assertNull(settings.findPreference("test_mode"));

		click(settings, "back_to_default");
		// Reset needs confirmation through the dialog's positive button. Idling the main looper
		// lets the posted work finish before the test expects all preferences gone and the screen
		// finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void otherScreensLockDemoModeAndTestModeShowsItsScreen() {
		// test_mode is set before the activity is created, so its preference appears on the
		// screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("test_mode", true).apply();
		// opened as the monitor and the lists open it, without enable_demo_mode
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Without the main screen's extras, demo mode stays disabled.
		assertFalse(settings.findPreference("demo_mode").isEnabled());
		assertNotNull(settings.findPreference("test_mode"));
	}
}
