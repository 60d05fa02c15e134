package android.support.v4.e;

import android.os.Build;

/**
 * Platform level checks.
 */
public class c
{
    /**
     * True from level 24 on.
     */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
