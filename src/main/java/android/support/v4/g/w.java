/*
 * Gives results where the View method is missing: the tint setters drop their argument, the tint
 * getters return null, minimum height is read from a private field by reflection, and attachment
 * is judged by the window token.
 */
package android.support.v4.g;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fallbacks used by v.b, for levels without the matching View methods.
 */
class w
{
    /**
     * Background tint needs level 21; below it the tint is not kept.
     */
    static ColorStateList a(final View view) {
        return null;
    }
    
    static void a(final View view, final ColorStateList list) {
    }
    
    static void a(final View view, final PorterDuff.Mode mode) {
    }
    
    static PorterDuff.Mode b(final View view) {
        return null;
    }
    
    /**
     * Minimum height read from the View field, since getMinimumHeight needs level 16.
     */
    static int c(final View view) {
        try {
            // Any failure here, such as a missing field or refused access, lands in the catch and
            // yields 0.
            final Field field = View.class.getDeclaredField("mMinHeight");
            field.setAccessible(true);
            return field.getInt(view);
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Attached to a window when the view has a window token.
     */
    static boolean d(final View view) {
        return view.getWindowToken() != null;
    }
}
