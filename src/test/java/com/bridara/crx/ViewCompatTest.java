/*
 * Checks calls on v against a real View attached to a Robolectric activity. The anonymous subclass
 * fixes its own measurement and records four overridable calls in a list. The test can then
 * compare both the returned values and which view methods were reached, and in what order.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.support.v4.g.v;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCompatTest extends AppTest {
	@Test
	public void facadeReachesTheViewFeaturesOfTheRunningSdk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Final so the anonymous view can append to it; names appear in the order the view methods
		// run.
		final List<String> calls = new ArrayList<>();
		View view = new View(activity) {
			@Override
			protected void onMeasure(int width, int height) {
				// The view asks for 100 in each direction, while the measure call below passes
				// AT_MOST 50 wide and AT_MOST 200 tall.
				setMeasuredDimension(v.a(100, width, 0), v.a(100, height, 0));
			}

			@Override
			public void postInvalidateOnAnimation() {
				calls.add("invalidate");
			}

			@Override
			public void requestApplyInsets() {
				calls.add("insets");
			}

			@Override
			public void jumpDrawablesToCurrentState() {
				calls.add("jump");
			}

			@Override
			public void stopNestedScroll() {
				calls.add("stop");
			}
		};
		// Expected false before setContentView attaches the view and true after.
		assertFalse(v.n(view));
		activity.setContentView(view);
		assertTrue(v.n(view));
		view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		// Width 50 falls short of the 100 asked for, so the expected value carries
		// MEASURED_STATE_TOO_SMALL on top of 50.
		assertEquals(50 | View.MEASURED_STATE_TOO_SMALL, v.c(view));
		assertEquals(View.MEASURED_STATE_TOO_SMALL, v.d(view));

		v.a(view, 5f);
		assertEquals(5f, v.e(view), 0);
		v.a(view, View.LAYER_TYPE_SOFTWARE, null);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
		ColorStateList tint = ColorStateList.valueOf(Color.RED);
		v.a(view, tint);
		v.a(view, PorterDuff.Mode.SRC);
		assertSame(tint, v.k(view));
		assertEquals(PorterDuff.Mode.SRC, v.l(view));
		v.a(view, new android.support.v4.g.b());
		assertNotNull(view.getAccessibilityDelegate());
		v.a(view, false);
		assertFalse(view.isSaveFromParentEnabled());
		// Here the view's own setters are used and the values are read back through v, the reverse
		// of the calls above.
		view.setMinimumHeight(7);
		assertEquals(7, v.f(view));
		view.setLabelFor(42);
		assertEquals(42, v.h(view));
		// Two calls must return the very same object.
		assertSame(v.g(view), v.g(view));

		// Cleared so that only the four calls below are counted, not any made during attach or
		// measure.
		calls.clear();
		v.a(view);
		v.i(view);
		v.j(view);
		v.m(view);
		assertEquals(Arrays.asList("invalidate", "insets", "jump", "stop"), calls);
		// A one-element array lets the lambdas change the count.
		final int[] ran = {0};
		v.a(view, () -> ran[0]++);
		v.a(view, () -> ran[0]++, 100);
		// idleFor moves the paused main looper one second ahead, past the 100 ms delay, so both
		// runnables run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, ran[0]);
	}
}
