package android.support.v4.g;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Per-view handle returned by v.g. The view is held weakly, so v.e's WeakHashMap values do not
 * keep their keys alive.
 */
public class ah
{
    private final WeakReference<View> a;
    
    ah(final View view) {
        this.a = new WeakReference<View>(view);
    }
}
