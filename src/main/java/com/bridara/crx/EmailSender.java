/*
 * Builds an ACTION_SEND_MULTIPLE intent with recipients, subject, body and one file URI per given
 * path, then launches it through a chooser only when at least one activity can handle it;
 * otherwise it returns without any message.
 */
package com.bridara.crx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class EmailSender sends an e-mail with file attachments through a chooser.
 */
class EmailSender {
    static void sendEmail(final Context context,
                          final String to, final String cc,
                          final String subject, final String body,
                          final String emailType,
                          final List<String> filenames) {
        //Sending the emails
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        if (cc != null)
            intent.putExtra(Intent.EXTRA_CC, new String[] {cc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<String> texts = new ArrayList<>();
        texts.add(body);
        // The body goes in as a one-element ArrayList of strings rather than a single string.
        intent.putExtra(Intent.EXTRA_TEXT, texts);
        // Replaces the earlier text/plain type, so emailType is the MIME type used when resolving
        // handlers.
        intent.setType(emailType);
        ArrayList<Uri> uris = new ArrayList<>();

        for(final String filename : filenames) {
            // Each path becomes a file URI; an empty filenames list sends no attachments.
            uris.add(Uri.fromFile(new File(filename)));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        final PackageManager packageManager = context.getPackageManager();
        boolean canEmail = false;
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        // No matching activity means nothing is shown and no error is reported.
        if (list.size() > 0) {
            canEmail = true;
        }
        if (canEmail)
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send)));
    }
}
