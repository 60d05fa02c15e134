/*
 * Single-method listener interface that receives an Activity paired with an int identifier.
 */
package com.bridara.crx;

import android.app.Activity;

interface ActivityIntListener
{
    void dispatchActivityEvent(Activity activity, int id);
}
