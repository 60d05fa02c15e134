/*
 * Shows a yes/no warning dialog with a "don't ask again" checkbox and routes the answer. "yes"
 * goes to the callback's action and "no" to the listener's event, and both pass the caller's id.
 * Either answer first stores the negated checkbox state under the given preference key, so ticking
 * the box writes false and callers that check that key stop asking. The orientation locker created
 * at the start is released after either button.
 */
package com.bridara.crx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.bridara.ui.OrientationLocker;

class SkippableDialog {
    static boolean showSkippableDialog(final Activity context, final int id, final ActivityIntCallback iCallback, final ActivityIntListener iListener, int message, final String setting) {
        final OrientationLocker orientationLocker = new OrientationLocker(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setView hands the view to the dialog.
        final View dontAskAgainView = inflater.inflate(R.layout.checkbox, null);
        final CheckBox skip = dontAskAgainView.findViewById(R.id.skip);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setIcon(R.drawable.warning);
        // Not cancelable, so back and outside taps cannot close it. One of the two button handlers
        // always runs.
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setView(dontAskAgainView);

        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSkipPreference(context, skip, setting);
                iCallback.dispatchActivityAction(context, id);
                orientationLocker.releaseOrientation();
            }
        });

        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSkipPreference(context, skip, setting);
                iListener.dispatchActivityEvent(context, id);
                orientationLocker.releaseOrientation();
            }
        });

        dialogBuilder.show();
        // Always true. The dialog is asynchronous, so the result says nothing about the answer.
        return true;
    }

    private static void saveSkipPreference(Activity activity, CheckBox skip, String setting) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored inverted: an unchecked box keeps the prompt enabled (true), and a checked one
        // disables it (false).
        editor.putBoolean(setting, !skip.isChecked());
        editor.apply();
    }
}
