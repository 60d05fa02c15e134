/*
 * Target of the status notification's tap; it finishes immediately, showing nothing.
 */
package com.bridara.crx;

import android.app.Activity;
import android.os.Bundle;

public class BringToFront extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
