/*
 * Reads a view's layout direction and the id of the view it labels, each through one platform
 * call.
 */
package android.support.v4.g;

import android.view.View;

/**
 * View calls available from level 17.
 */
class aa
{
    static int a(final View view) {
        return view.getLayoutDirection();
    }
    
    static int b(final View view) {
        return view.getLabelFor();
    }
}
