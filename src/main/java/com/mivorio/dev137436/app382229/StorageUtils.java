/*
 * Checks that shared storage is mounted and reads whole files into memory, closing the stream
 * whether or not the read succeeds.
 */
package com.mivorio.dev137436.app382229;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shared storage helpers. */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return HttpDownloadUtils.readAll(in);
        } finally {
            in.close();
        }
    }
}
