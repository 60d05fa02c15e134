/*
 * Requests a media scan of one file by path and MIME type. The constructor connects a
 * MediaScannerConnection, the connected callback starts the scan, and the completion callback
 * closes the connection.
 */
package com.bridara.crx;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient
{
    private final MediaScannerConnection conn;
    private final String file;
    private final String mimeType;

    /**
     * file and mimeType are assigned before connect() so they are already in place whenever
     * onMediaScannerConnected runs.
     */
    MediaScanHelper(final Context context, final String file, final String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
        (this.conn = new MediaScannerConnection(context, this)).connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // onScanCompleted disconnects once the scan is done.
        this.conn.scanFile(this.file, this.mimeType);
    }

    @Override
    public void onScanCompleted(final String s, final Uri uri) {
        this.conn.disconnect();
    }
}
