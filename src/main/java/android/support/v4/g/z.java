/*
 * Posts work and invalidation to the next animation frame, reads the minimum height, and asks the
 * view to fit system windows again.
 */
package android.support.v4.g;

import android.view.View;

/**
 * View calls available from level 16.
 */
class z
{
    static void a(final View view) {
        view.postInvalidateOnAnimation();
    }
    
    static void a(final View view, final Runnable runnable) {
        view.postOnAnimation(runnable);
    }
    
    static void a(final View view, final Runnable runnable, final long delayMillis) {
        // delayMillis counts from now, and the runnable then runs on the next animation frame
        // after the delay.
        view.postOnAnimationDelayed(runnable, delayMillis);
    }
    
    static int b(final View view) {
        return view.getMinimumHeight();
    }
    
    static void c(final View view) {
        view.requestFitSystemWindows();
    }
}
