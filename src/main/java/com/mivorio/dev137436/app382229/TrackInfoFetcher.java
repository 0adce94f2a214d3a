package com.mivorio.dev137436.app382229;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server and reads it: current
 * listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public final class TrackInfoFetcher extends AsyncTask<String, Void, ShoutcastInfo> implements BackgroundTask {
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with a page that is no status page. */
    static final int ERROR_BAD_PAGE = -3;

    /** Told the stream's info, or the url and error code of a failed lookup. */
    public interface PlaylistCallback {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private PlaylistCallback callback;
    private String url;
    private int error;

    public TrackInfoFetcher(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        String page;
        try {
            HttpURLConnection connection = HttpDownloadUtils.openConnection(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html", "text/html", null, 15000, 15000);
            InputStream in = connection.getInputStream();
            try {
                page = new String(HttpDownloadUtils.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_BAD_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onInfoLoaded(info);
        } else {
            callback.onError(url, error);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
