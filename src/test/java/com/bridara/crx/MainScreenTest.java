/*
 * Starts the main screen and checks its name, version text and demo-mode notice, the hidden
 * test-signal box, and that setup has created the base storage directory.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class MainScreenTest extends AppTest {
	@Test
	public void startShowsNameVersionAndDemoWarning() {
		CardiaxActivity activity = Robolectric.buildActivity(CardiaxActivity.class).setup().get();
		assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Version 1.2.3", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_mode).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.test_signal_box).getVisibility());
		assertTrue(new File(StoragePaths.getBaseDir()).isDirectory());
	}
}
