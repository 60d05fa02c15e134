/*
 * Wraps View measuring, translation, layer, state-saving and drawable-state calls, plus the
 * animator frame delay, each as one direct call.
 */
package android.support.v4.g;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.view.View;

/**
 * View calls available from level 11.
 */
class x
{
    static int a(final int size, final int measureSpec, final int childState) {
        // Picks a size from the spec and merges childState into the high state bits, adding
        // MEASURED_STATE_TOO_SMALL when an AT_MOST limit is below size.
        return View.resolveSizeAndState(size, measureSpec, childState);
    }
    
    static long a() {
        // Not tied to a view: all animators share this delay.
        return ValueAnimator.getFrameDelay();
    }
    
    static void a(final View view, final float value) {
        view.setTranslationX(value);
    }
    
    static void a(final View view, final int layerType, final Paint paint) {
        view.setLayerType(layerType, paint);
    }
    
    static void a(final View view, final boolean flag) {
        view.setSaveFromParentEnabled(flag);
    }
    
    static int a(final View view) {
        return view.getMeasuredWidthAndState();
    }
    
    static int b(final View view) {
        return view.getMeasuredState();
    }
    
    static float c(final View view) {
        return view.getTranslationX();
    }
    
    static void d(final View view) {
        view.jumpDrawablesToCurrentState();
    }
}
