/*
 * Creates one platform delegate per object and returns that same instance from every call.
 */
package android.support.v4.g;

import android.view.View;

/**
 * Accessibility delegate handed to v.a(View, b); the platform sees only the delegate from a().
 */
public class b
{
    private final View.AccessibilityDelegate a = new View.AccessibilityDelegate();
    
    View.AccessibilityDelegate a() {
        return this.a;
    }
}
