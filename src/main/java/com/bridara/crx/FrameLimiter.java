/*
 * Keeps a single timestamp, the next due tick in uptime milliseconds, which each wait moves one
 * period forward.
 */
package com.bridara.crx;

import android.os.SystemClock;

/**
 * Paces a loop to one pass per period. waitFrame sleeps until the next tick, but at least
 * minSleepMs. With catchUp the ticks keep a fixed schedule, so after a late pass the following
 * ones return early until the schedule is met again (the average rate is kept); without it the
 * next tick is counted from the wake-up.
 */
final class FrameLimiter {
	private final long periodMs;
	private final long minSleepMs;
	private final boolean catchUp;
	private long nextTick;

	FrameLimiter(int periodMs, int minSleepMs, boolean catchUp) {
		this.periodMs = periodMs;
		this.minSleepMs = minSleepMs;
		this.catchUp = catchUp;
		nextTick = SystemClock.uptimeMillis() + periodMs;
	}

	void waitFrame() {
		// With period 20 and minSleep 2, a call at 25 with nextTick 20 sleeps 2 and wakes at 27;
		// the next tick becomes 40 with catchUp and 47 without it.
		long delay = Math.max(nextTick - SystemClock.uptimeMillis(), minSleepMs);
		// The sleep is skipped only when minSleepMs is 0 or less and the tick is already due.
		if (delay > 0) {
			SystemClock.sleep(delay);
		}
		nextTick = (catchUp ? nextTick : SystemClock.uptimeMillis()) + periodMs;
	}
}
