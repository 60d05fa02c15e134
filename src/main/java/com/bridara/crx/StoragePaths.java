/*
 * Builds every path the app uses under a crx_mobile folder on external storage. Recordings are
 * spread over data/<first char>/<second char>/ folders taken from the id, so any id needs at least
 * two chars or charAt throws. The class also checks whether storage is mounted, creates the temp
 * folder, and deletes a file together with emptied one-letter parent folders.
 */
package com.bridara.crx;

import android.os.Environment;

import java.io.File;

class StoragePaths {
    /**
     * Read once when the class loads, so a later change of the storage root is not picked up.
     */
    private static final String BASE_DIR = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "crx_mobile";

    static String getFilePath(String file) {
         return BASE_DIR + File.separator + file;
    }

    static String getFilePathWithSuffix(String id, String suffix) {
        // Example: id "ab12" with suffix "x" gives BASE_DIR/data/a/b/ab12_x.crm.
        return BASE_DIR + File.separator + buildRecordingName(id, suffix);
    }

    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean deleteFileAndEmptyParents(File file) {
        boolean res = file.delete();
        if (res) {
            File parent = file.getParentFile();
            if (parent != null) {
                File files[] = parent.listFiles();
                if (files != null) {
                    // files is listed only once, so only the file's own folder is checked for
                    // emptiness. Higher one-letter folders, such as "a" in data/a/b, are then
                    // passed to delete, which fails on a folder that is not empty. The walk stops
                    // at "data", whose name is longer than one char.
                    while ((files.length == 0) && (parent.getName().length() == 1)) {
                        File grand = parent.getParentFile();
                        parent.delete();
                        parent = grand;
                    }
                }
            }
        }
        return res;
    }

    static String getBaseDir() {
        return BASE_DIR;
    }

    /**
     * Returns only the folder, with no file name. Example: "ab12" gives BASE_DIR/data/a/b.
     */
    static String getRecordingPath(String recordingId) {
        return BASE_DIR + File.separator + getDataDir(recordingId);
    }

    private static String buildRecordingName(String recordingId, String suffix) {
        return "data" + File.separator
                        + recordingId.charAt(0) + File.separator
                        + recordingId.charAt(1) + File.separator
                        + recordingId + "_" + suffix + ".crm";
    }

    static String getTempDir() {
        return BASE_DIR + File.separator + "temp";
    }

    static String getPathForId(String id) {
        // Example: "ab12" gives BASE_DIR/data/a/b/ab12.crm, with no suffix part.
        return BASE_DIR + File.separator + getCrmPath(id);
    }

    static String ensureTempDir() {
        final String tempDir = getTempDir();
        // The mkdirs result is ignored, so an existing temp folder is fine.
        new File(tempDir).mkdirs();
        return tempDir;
    }

    private static String getDataDir(String id) {
        return "data" + File.separator
                    + id.charAt(0) + File.separator
                    + id.charAt(1);
    }

    private static String getCrmPath(String id) {
        return getDataDir(id)
                + File.separator + id + ".crm";
    }


}
