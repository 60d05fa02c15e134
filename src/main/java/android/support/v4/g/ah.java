/*
 * Keeps nothing: the constructor takes a view and stores no state from it.
 */
package android.support.v4.g;

import android.view.View;

/**
 * Per-view handle that v.g returns and v.e keeps for each view.
 */
public class ah
{
    ah(final View view) {
    }
}
