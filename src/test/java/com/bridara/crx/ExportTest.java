/*
 * Checks the monitor's two ways of exporting the static plot page of the recording that
 * MonitorTest.openStatic opens. Print is caught by replacing PrintManager's service with a proxy
 * that keeps the document adapter, whose layout is then run by hand. Send as image must write a
 * PNG to the temp directory and start a chooser around an ACTION_SEND_MULTIPLE intent, and the
 * decoded page is scanned for the drawn pulses. Each test closes its monitor through
 * MonitorTest.close.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public class ExportTest extends AppTest {
	/**
	 * Works on fields declared by the target's own runtime class, whatever their access; an
	 * inherited field is not found by getDeclaredField and throws NoSuchFieldException. get reads
	 * the same way.
	 */
	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void printHandsThePageToThePrintFramework() throws Exception {
		ActivityController<MonitorActivity> controller = MonitorTest.openStatic();
		MonitorActivity monitor = controller.get();
		// Robolectric has no print service: this one takes the job as the system's would.
		final Object[] job = new Object[1];
		// The manager's own mContext and mService are replaced by reflection, so choosing Print
		// reaches the proxy below.
		PrintManager printManager = (PrintManager) monitor.getSystemService(PrintManager.class);
		set(printManager, "mContext", monitor);
		set(printManager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IPrintManager.class},
				(proxy, method, args) -> {
					// Only print matters: its second argument holds mDocumentAdapter, which is
					// kept for the layout step, and every call returns null.
					if (method.getName().equals("print")) {
						job[0] = get(args[1], "mDocumentAdapter");
					}
					return null;
				}));
		MonitorTest.choose(monitor, "Print");
		MonitorTest.await(() -> job[0] != null);
		// Layout is run directly on the kept adapter; the null old attributes, cancellation signal
		// and extras still let the callback be reached.
		PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		((PrintDocumentAdapter) job[0]).onLayout(null, a4, null, new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
				info[0] = documentInfo;
			}
		}, null);
		assertEquals(1, info[0].getPageCount());
		assertEquals(2478, ((Bitmap) get(job[0], "val$bitmap")).getHeight());
		MonitorTest.close(controller);
	}

	@Test
	public void sendMailsThePageAsPng() throws Exception {
		ActivityController<MonitorActivity> controller = MonitorTest.openStatic();
		MonitorActivity monitor = controller.get();
		ShadowPackageManager packages = shadowOf(monitor.getPackageManager());
		ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
		// A registered activity accepting ACTION_SEND_MULTIPLE of image/png gives the send intent
		// a target to resolve to.
		packages.addActivityIfNotPresent(mail);
		packages.addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/png"));
		MonitorTest.choose(monitor, "Send as image");
		MonitorTest.await(() -> shadowOf(monitor).peekNextStartedActivity() != null);
		// The started intent is a chooser; the send intent travels in its EXTRA_INTENT, and the
		// PNG's Uri is the first entry of that intent's EXTRA_STREAM list.
		Intent chooser = shadowOf(monitor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri png = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(new File(png.getPath()).getParent().equals(StoragePaths.getTempDir()));
		byte[] bytes = java.nio.file.Files.readAllBytes(new File(png.getPath()).toPath());
		Bitmap page = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(3504, page.getWidth());
		// trace points off every lead's base line (472 + k * 118 px): the recorded pulses are drawn
		int[] row = new int[3504];
		int off = 0;
		for (int y = 600; y < 2100; y++) {
			page.getPixels(row, 0, 3504, 0, y, 3504, 1);
			for (int x = 400; x < 3300; x++) {
				// d is the distance to the nearest base line: y = 472 gives 0 and y = 531 gives
				// 59, halfway; y starts at 600, so the modulo never sees a negative value.
				int d = Math.abs((y - 472 + 59) % 118 - 59);
				// A pixel with no red or green and blue above 150 counts only when it lies more
				// than 20 px from every base line.
				if ((row[x] & 0xffff00) == 0 && (row[x] & 0xff) > 150 && d > 20) {
					off++;
				}
			}
		}
		assertTrue(off > 100);
		MonitorTest.close(controller);
	}
}
