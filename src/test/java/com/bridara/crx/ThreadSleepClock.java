/*
 * Shadows SystemClock.sleep and splits by thread. The main looper thread keeps the paused clock's
 * instant advance. Any other thread first blocks in real time and then advances the paused clock
 * by the same amount, so SystemClock readings taken afterwards include the time it slept.
 */
package com.bridara.crx;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as on a device for the app's background threads: their SystemClock.sleep takes
 * real time (as Android's, it sleeps on through interrupts and keeps the interrupt) before the
 * clock moves on. Robolectric's own clock returns at once, so the app's polling threads (device
 * discovery, the plot's collect and demo threads) would spin and race the clock. On the main
 * thread sleep stays Robolectric's. In force where robolectric.properties lists it
 * (shadows=com.bridara.crx.ThreadSleepClock).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ThreadSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		// The main thread only advances the clock and returns without blocking.
		if (Looper.getMainLooper().isCurrentThread()) {
			ShadowPausedSystemClock.sleep(ms);
			return;
		}
		// A fixed deadline lets the loop resume after an interrupt with just the time left:
		// sleeping 50 ms and interrupted after 20, the next pass sleeps about 30.
		long end = System.nanoTime() + ms * 1_000_000;
		boolean interrupted = false;
		// left is truncated to whole milliseconds, so the loop ends once less than 1 ms remains.
		for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1_000_000) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		// The paused clock advances by the full request only after the real wait.
		ShadowPausedSystemClock.sleep(ms);
		// The interrupt is restored only at the end, so the waiting is not cut short but callers
		// still see the flag.
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
