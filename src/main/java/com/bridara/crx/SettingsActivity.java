/*
 * Shows the preference screen and keeps it consistent with the stored values. onCreate picks the
 * full or the filter screen from an intent extra and greys out or removes entries that do not
 * apply: demo mode, the network switch check and the test mode screen. onResume refreshes every
 * summary, attaches the click and change handlers and registers this class for preference changes.
 * onPause unregisters it again, and onSharedPreferenceChanged updates only the summary tied to the
 * changed key. The 50Hz and 60Hz boxes are kept mutually exclusive, and a confirmed reset clears
 * every stored preference.
 */
package com.bridara.crx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    boolean updatingFrequency = false;

    /**
     * On "yes" this clears every key in the default preferences, not just the ones on this screen,
     * and closes the activity. "no" leaves everything unchanged.
     */
    private void confirmResetDefaults() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.back_to_default_are_you_sure);
        adb.setTitle(getString(R.string.settings_title_back_to_default)).setIcon(R.drawable.warning);
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                finish();
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing happens
            }
        });

        adb.show();
    }

    /**
     * Does nothing when the key is not on the loaded screen, for example on the filter screen, or
     * when the box is already unchecked.
     */
    private void uncheckPreference(String prefKey) {
        final CheckBoxPreference otherCbp = (CheckBoxPreference) (findPreference(prefKey));
        if (otherCbp != null && otherCbp.isChecked()) {
            otherCbp.setChecked(false);
        }
    }

    /**
     * The mode defaults to "client". The client category is enabled only for "client" and the AP
     * category only for "hotspot", so any other stored value disables both.
     */
    private void updateConnectionCategories() {
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        final String modeSetting = preferences.getString("connection_mode", "client");
        final boolean modeAp = modeSetting.equals("hotspot");
        final boolean modeClient = modeSetting.equals("client");

        final Preference clientCategory = findPreference("category_client");
        if (clientCategory != null) {
            clientCategory.setEnabled(modeClient);
        }
        final Preference apCategory = findPreference("category_ap");
        if (apCategory != null) {
            apCategory.setEnabled(modeAp);
        }
    }

    /**
     * getEntry returns null when the stored value matches no entry, and the summary is then
     * blanked rather than left stale.
     */
    private void updateListSummary(String key) {
        final ListPreference listPreference = (ListPreference) findPreference(key);
        if (listPreference != null) {
            CharSequence currentValue = listPreference.getEntry();
            if (currentValue == null) {
                listPreference.setSummary("");
            } else {
                listPreference.setSummary(currentValue);
            }

        }
    }

    private void updateMailAccountSummary() {
        final EditTextPreference mailTextPreference = (EditTextPreference) findPreference("mail_account");
        // modify summary
        if (mailTextPreference != null) {
            String currentMail = mailTextPreference.getText();
            // Null means no address has been saved yet, so hint text is shown. An empty string is
            // shown as it is.
            if (currentMail == null) {
                mailTextPreference.setSummary(getString(R.string.settings_summary_mail_account));
            } else {
                mailTextPreference.setSummary(currentMail);
            }
        }
    }

    private void updateSerialNumberSummary() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sn = preferences.getString("assigned_serial_number", "");
        Preference snPref = findPreference("assigned_serial_number");
        if (snPref != null) {
            // An empty string is the "no device" value, which the delete preference writes. It
            // shows the select-device prompt instead.
            snPref.setSummary(sn.equals("") ? getString(R.string.settings_summary_select_device) : sn);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The change listener is unregistered while another activity is in front, so a serial
        // number chosen there is picked up here.
        updateSerialNumberSummary();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        // The extra selects the reduced filter screen. Without extras the full screen loads.
        if (extras != null && extras.getBoolean("filter_preferences", false)) {
            addPreferencesFromResource(R.xml.filter_preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences);
        }
        // Defaults always come from the full preference XML, so keys missing from the filter
        // screen still get values. With false, defaults that were applied before are not read
        // again.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        boolean demoMode = false;
        if (extras != null) {
            demoMode = extras.getBoolean("enable_demo_mode", false);
        }

        // Demo mode stays greyed out unless the caller passes enable_demo_mode as true.
        if (!demoMode) {
            Preference p = findPreference("demo_mode");
            if (p != null) {
                p.setEnabled(false);
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the watchdog check fails, the network switch check is stored as false as well as
        // greyed out, so code that reads the preference treats it as off.
        if (!WifiSettingsHelper.isSamsungWatchdogPresent(this)) {
            final Preference p = findPreference("check_automatic_network_switch_setting");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("check_automatic_network_switch_setting", false);
            editor.apply();
            if (p!=null) {
                p.setEnabled(false);
            }
        }

        // The test mode screen is removed unless test_mode is already stored as true.
        boolean testMode = preferences.getBoolean("test_mode", false);
        if (!testMode) {
            PreferenceScreen settings = getPreferenceScreen();
            PreferenceScreen cat = (PreferenceScreen) findPreference("test_mode");
            if (settings != null && cat != null) {
                settings.removePreference(cat);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. Changes made while the screen is paused
        // are covered by the summary refreshes on resume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All summaries are refreshed before the listener is registered, because values may have
        // changed while the screen was paused.
        updateConnectionCategories();
        updateSerialNumberSummary();
        updateMailAccountSummary();
        updateListSummary("patient_order");
        updateListSummary("connection_mode");
        updateListSummary("recording_seconds");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Preference resetSN = findPreference("delete_assigned_serial_number");
        if (resetSN != null) {
            resetSN.
                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writing "" triggers onSharedPreferenceChanged, which resets the
                            // summary to the select-device prompt.
                            editor.putString("assigned_serial_number", "");
                            editor.apply();
                            return true;
                        }
                    });
        }
        Preference backToDefault = findPreference("back_to_default");
        if (backToDefault != null) {
            backToDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmResetDefaults();
                    return true;
                }
            });
        }

        Preference frequency50Hz = findPreference("50Hz");
        if (frequency50Hz != null) {
            CheckBoxPreference cbp = (CheckBoxPreference) frequency50Hz;
            // If both boxes are stored as checked, 50Hz wins and 60Hz is cleared.
            if (cbp.isChecked()) {
                uncheckPreference("60Hz");
            }
            frequency50Hz.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects the change, so a box cannot be unchecked by tapping
                    // it. It is cleared only when the other frequency is checked. For example,
                    // with 50Hz on, tapping 50Hz leaves it on, while tapping 60Hz turns 60Hz on
                    // and 50Hz off.
                    boolean handled = false;
                    boolean new_frequencyHz_50 = (Boolean) newValue;
                    if (new_frequencyHz_50) {
                        handled = true;
                        updatingFrequency = true;
                        uncheckPreference("60Hz");
                        updatingFrequency = false;
                    }
                    return handled;
                }
            });
        }

        Preference frequency60Hz = findPreference("60Hz");
        if (frequency60Hz != null) {
            frequency60Hz.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Mirrors the 50Hz listener: checking 60Hz clears 50Hz, and unchecking 60Hz is
                    // refused.
                    boolean handled = false;
                    boolean new_frequencyHz_60 = (Boolean) newValue;
                    if (new_frequencyHz_60) {
                        handled = true;
                        updatingFrequency = true;
                        uncheckPreference("50Hz");
                        updatingFrequency = false;
                    }
                    return handled;
                }
            });
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored. A change to connection_mode also changes which
        // category is enabled.
        switch (key) {
            case "mail_account": {
                updateMailAccountSummary();
                break;
            }
            case "assigned_serial_number": {
                updateSerialNumberSummary();
                break;
            }
            case "patient_order": {
                updateListSummary("patient_order");
                break;
            }
            case "connection_mode": {
                updateListSummary("connection_mode");
                updateConnectionCategories();
                break;
            }
            case "recording_seconds": {
                updateListSummary("recording_seconds");
                break;
            }
        }
    }
}
