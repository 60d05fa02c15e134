/*
 * Runs from the main screen to the about screen and back. It checks the shown app details, and
 * that only a third long press on the logo turns test mode on and shows the test signal control.
 * It then checks that turning the test signal off on the main screen hides its box and stores
 * false for test mode, the test signal and the three filter preferences.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AboutTest extends AppTest {
	static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	@Test
	public void aboutShowsTheAppAndThreeLongPressesToggleTestMode() {
		ActivityController<CardiaxActivity> controller = Robolectric.buildActivity(CardiaxActivity.class).setup();
		CardiaxActivity main = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// These are set true so that the final loop can see them turned off.
		prefs.edit().putBoolean("test_signal", true).putBoolean("no_rc_filter", true).putBoolean("no_sin_filter", true)
				.putBoolean("no_spline_filter", true).apply();
		main.findViewById(R.id.app_header).performClick();
		// main is paused and stopped as leaving it would do, so the later restart runs the path
		// for returning to it.
		controller.pause().stop();
		// The about screen is built from the intent that main recorded for the header click.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(main.getString(R.string.app_name), text(about, R.id.app_name).toString());
		assertEquals("Version 1.2.3", text(about, R.id.app_version).toString());
		assertEquals("2017-05-25 13:51", text(about, R.id.app_build).toString());
		assertEquals("ECG Systems", text(about, R.id.app_company).toString());
		// getSpans looks only at the first 100 characters, and links[0] needs at least one link
		// there.
		URLSpan[] links = ((Spanned) text(about, R.id.app_web)).getSpans(0, 100, URLSpan.class);
		assertEquals("https://www.example.com", links[0].getURL());

		View logo = about.findViewById(R.id.app_logo);
		logo.performLongClick();
		logo.performLongClick();
		assertFalse(prefs.getBoolean("test_mode", false));
		assertEquals(View.INVISIBLE, about.findViewById(R.id.test_signal).getVisibility());
		logo.performLongClick();
		assertTrue(prefs.getBoolean("test_mode", false));
		assertEquals(View.VISIBLE, about.findViewById(R.id.test_signal).getVisibility());

		// main comes back with test_mode now on, so the test signal box is shown.
		controller.restart().start().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.test_signal_box).getVisibility());
		main.findViewById(R.id.test_signal_off).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.test_signal_box).getVisibility());
		for (String key : new String[] {"test_mode", "test_signal", "no_rc_filter", "no_sin_filter", "no_spline_filter"}) {
			// Uses a default of true, so each key passes only when it is stored as false, not when
			// it has been removed.
			assertFalse(key, prefs.getBoolean(key, true));
		}
	}
}
