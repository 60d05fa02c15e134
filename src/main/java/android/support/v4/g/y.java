/*
 * Installs the platform delegate on the view, replacing whatever delegate it had before.
 */
package android.support.v4.g;

import android.view.View;

/**
 * View calls available from level 14.
 */
class y
{
    static void a(final View view, final View.AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate);
    }
}
