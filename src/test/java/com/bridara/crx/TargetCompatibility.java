/*
 * Replaces Robolectric's answer for one change id with a check of the running application's target
 * SDK, and passes every other id on unchanged.
 */
package com.bridara.crx;

import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Compat changes as on a device: SharedPreferences.Editor.clear() reports a null key to listeners
 * only from target 30 (change 119147584). Robolectric's own answer turns it on at any target.
 * Other changes stay Robolectric's. In force where robolectric.properties lists it.
 */
@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = 30)
public class TargetCompatibility extends ShadowCompatibility {
	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long id) {
		if (id == CALLBACK_ON_CLEAR_CHANGE)
			return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 30;
		return ShadowCompatibility.isChangeEnabled(id);
	}
}
