/*
 * Copies every file in the demo_recordings asset folder to external storage, then writes a
 * scan.req file holding CR LF into the base directory. Nothing happens unless external storage is
 * mounted. Each file's target folder comes from StoragePaths.getRecordingPath, which splits on the
 * name's first two chars.
 */
package com.bridara.crx;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DemoRecordingCopier {
    static void copyDemoRecordings(Context context) {
        if (StoragePaths.isExternalStorageMounted()) {
            FileOutputStream out = null;

            AssetManager assetManager = context.getAssets();

            try {
                String[] files = assetManager.list("demo_recordings");

                for (String filename : files) {
                    InputStream in = null;
                    out = null;
                    try {
                        in = assetManager.open("demo_recordings" + File.separator + filename);
                        // A name shorter than two chars makes getRecordingPath throw. That one
                        // asset is then logged and skipped by the catch below.
                        String path = StoragePaths.getRecordingPath(filename);
                        // Creates the data/<c0>/<c1> folders. The result is ignored because they
                        // may already exist.
                        new File(path).mkdirs();
                        out = new FileOutputStream(path + File.separator + filename);
                        copyStream(out, in);
                        in.close();
                        out.close();
                    }
                    catch(Exception e) {
                        // Any failure on one asset is logged, and the loop goes on to the next
                        // file.
                        logError(e);
                    }
                    finally {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    }
                }
                try {
                    // Runs only after the copy loop. The marker is written even if some copies
                    // failed.
                    out = new FileOutputStream(StoragePaths.getBaseDir() + File.separator + "scan.req");
                    final byte[] crlf = { 0xD, 0xA };
                    out.write(crlf);

                } finally {
                    if (out != null)
                        out.close();
                }
            }
            catch(IOException e) {
                logError(e);
            }
        }
    }

    private static void copyStream(OutputStream out, InputStream in) throws IOException {
        // Copies in 1 KB chunks until read returns -1. Only the bytes actually read are written,
        // so a short last chunk is not padded.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void logError(Exception e) {
        String error = e.getMessage();
        // getMessage may be null; "?" is used then so Log.e always has a message.
        error = error == null ? "?" : error;
        Log.e("Copy demo", error);
    }
}
