/*
 * Single-method callback that receives an Activity together with an int identifier.
 */
package com.bridara.crx;

import android.app.Activity;

interface ActivityIntCallback
{
    void dispatchActivityAction(Activity activity, int id);
}
