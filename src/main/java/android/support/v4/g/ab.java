/*
 * Reports whether a view is attached to a window by asking the platform directly.
 */
package android.support.v4.g;

import android.view.View;

/**
 * View calls available from level 19.
 */
class ab
{
    static boolean a(final View view) {
        return view.isAttachedToWindow();
    }
}
