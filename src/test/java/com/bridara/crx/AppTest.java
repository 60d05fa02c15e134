/*
 * Resets the app's static fields by reflection before each test. The field names are looked up as
 * written, so renaming one in DbHelper or CardiaxActivity makes every test fail in setup.
 */
package com.bridara.crx;

import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Base of the tests. The app keeps its state in statics, which outlive a Robolectric test; each
 * test starts with mounted storage, an empty crx_mobile/ and a closed database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void resetApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the whole base directory so that files from an earlier test can't appear.
		delete(new File(StoragePaths.getBaseDir()));
		setStatic(DbHelper.class, "database", null);
		setStatic(DbHelper.class, "initialized", false);
		setStatic(DbHelper.class, "created", false);
		setStatic(DbHelper.class, "openCount", 0);
		setStatic(CardiaxActivity.class, "notificationManager", null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null owner reaches a static field; a primitive field takes the boxed value, such as
		// false or 0.
		field.set(null, value);
	}

	/**
	 * Deletes children first, since File.delete leaves a non-empty directory in place; listFiles
	 * gives null for plain files and missing paths, which ends the recursion.
	 */
	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
