/*
 * Shows the about screen by filling header text views from string resources and from the version
 * label kept in CardiaxActivity, and making the web text clickable. A hidden long-press gesture on
 * the logo flips the shared "test_mode" preference. The test signal label's visibility follows
 * that flag when the screen is created and again after each toggle.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {

	/**
	 * Long presses counted since the last toggle. It only takes the values 0, 1 and 2, and it
	 * starts again at 0 whenever the activity is recreated.
	 */
	private int longPressCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		TextView textAppName = (TextView) findViewById(R.id.app_name);
		textAppName.setText(getString(R.string.app_name));

		TextView textAppVersion = (TextView) findViewById(R.id.app_version);
		textAppVersion.setText(CardiaxActivity.versionName);

		TextView textAppCompany = (TextView) findViewById(R.id.app_company);
		textAppCompany.setText(getString(R.string.app_company));
		
		TextView textAppWeb = (TextView) findViewById(R.id.app_web);
		textAppWeb.setText(getString(R.string.app_web));
		// Linkify.ALL turns web addresses and other recognised patterns in the text into tappable
		// links.
		Linkify.addLinks(textAppWeb, Linkify.ALL);
		
		TextView textAppBuild = (TextView) findViewById(R.id.app_build);
		textAppBuild.setText("2017-05-25 13:51");
		
		TextView textTestSignal = (TextView) findViewById(R.id.test_signal);
		// INVISIBLE rather than GONE keeps the label's space in the layout, so toggling the flag
		// does not shift the other views.
		textTestSignal.setVisibility(settings.getBoolean("test_mode", false) ? View.VISIBLE : View.INVISIBLE);
		
		ImageView imageLogo = (ImageView) findViewById(R.id.app_logo);
		imageLogo.setOnLongClickListener(new View.OnLongClickListener() {
			// hidden gesture: every third long press toggles test mode
			@Override
			public boolean onLongClick(View view) {
				// Trace: presses one and two raise the count to 1 and then 2. Press three takes
				// the else branch, resets the count to 0 and flips the flag.
				if (longPressCount < 2) {
					longPressCount++;
				} else {
					longPressCount = 0;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("test_mode", !settings.getBoolean("test_mode", false));
					edit.apply();
					
					// apply() updates the in-memory preferences at once, so this read already sees
					// the flipped value even before the disk write finishes.
					findViewById(R.id.test_signal).setVisibility(settings.getBoolean("test_mode", false) ? View.VISIBLE : View.INVISIBLE);
				}
				// Returning true consumes the event, so no ordinary click follows the long press.
				return true;
			}
		});
	}
}
