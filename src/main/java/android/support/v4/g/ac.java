/*
 * Sets and reads a view's background tint and tint mode, asks again for window insets, and stops
 * nested scrolling, each as one direct View call.
 */
package android.support.v4.g;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

/**
 * View calls available from level 21.
 */
class ac
{
    static void a(final View view, final ColorStateList list) {
        view.setBackgroundTintList(list);
    }
    
    static void a(final View view, final PorterDuff.Mode mode) {
        view.setBackgroundTintMode(mode);
    }
    
    /**
     * The framework dispatches the insets again on a later layout pass, not during this call.
     */
    static void a(final View view) {
        view.requestApplyInsets();
    }
    
    static ColorStateList b(final View view) {
        return view.getBackgroundTintList();
    }
    
    static PorterDuff.Mode c(final View view) {
        return view.getBackgroundTintMode();
    }
    
    static void d(final View view) {
        view.stopNestedScroll();
    }
}
