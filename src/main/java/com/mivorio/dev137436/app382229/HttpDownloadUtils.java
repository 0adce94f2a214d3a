package com.mivorio.dev137436.app382229;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP fetching for the downloader and the playlist expander. */
public final class HttpDownloadUtils {

    /** Told of the download's size and progress; answers true from onProgress to stop it. */
    public interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void addDownloadedBytes(long bytes);
    }

    private HttpDownloadUtils() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        return connection;
    }

    /** True when the answer's mime type, parameters aside, is one of the unacceptable ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        return unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the answer to dest, which appears only once it is complete. The callback is given the
     * expected size first, when known, then the bytes read so far after each block.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, ProgressCallback callback) throws IOException {
        InputStream in = connection.getInputStream();
        File part = new File(dest.getPath() + ".part");
        try {
            long length = connection.getContentLength();
            if (length > 0) {
                callback.addDownloadedBytes(length);
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (callback.onProgress(total)) {
                        return;
                    }
                }
            } finally {
                out.close();
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            in.close();
            part.delete();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
