/*
 * Downloads one URL per queued intent into a file on the IntentService worker thread, and reports
 * each stage by broadcast: started, progress, downloaded, error or cancelled. A cancel intent is
 * acted on at once in onStartCommand on the main thread, which sets the volatile cancelled flags
 * on the service and on the current BroadcastProgressListener. onHandleIntent checks the service
 * flag after downloadFile returns, then clears it. The listener hands its flag back to
 * HttpDownloadUtils from each progress callback. downloadFile holds a Wi-Fi lock for the transfer
 * and releases it in a finally block.
 */
package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
   /**
    * Action for a cancel request: with no EXTRA_FROM_URI it cancels whatever download is running,
    * otherwise only a download of that exact URI.
    */
   public static final String ACTION_CANCEL = "com.mivorio.dev137436.app382229.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app382229.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app382229.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app382229.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app382229.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app382229.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app382229.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app382229.extra.OVERWRITE";
    /**
     * URI of the download being handled; it is set on the worker thread and compared on the main
     * thread by cancel requests, and it keeps its value after the download ends.
     */
    private volatile String fromUri;
    /**
     * Set by a matched cancel or by onDestroy and read after downloadFile returns, so a finished
     * download is still reported as cancelled; then it is reset for the next intent.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the most recent download; downloadFile replaces it each time so that cancel
     * requests and onDestroy reach the transfer in progress.
     */
    BroadcastProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops the transfer, because onProgress returns true at its
        // next callback.
        cancelled = true;
        if (downloadListener != null)
            downloadListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only so the service stops
        // once the downloads queued before it have run.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in the field before the download starts, so a cancel that arrives meanwhile can
        // match it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> toPathUnacceptableMimeTypesList = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path skips the download and broadcasts an invalid-parameters error; the
        // URI in that broadcast is null if it was the missing one.
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, toPathUnacceptableMimeTypesList, overwrite);
            // Cancellation wins over success: a download that finished after cancel still reports
            // CANCELLED, not DOWNLOADED. The cancel ends with it, so the next download runs.
            if (cancelled) {
                broadcastCancelled(fromUri);
                cancelled = false;
            } else if (downloadedFile != null) {
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), autoplay);
            }
        } else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // A null URI matches any download, an empty one matches none, and any other must
                // equal fromUri exactly, so cancelling a.mp3 while b.mp3 downloads is ignored. A
                // match is broadcast here at once, and onHandleIntent broadcasts it again when the
                // download returns.
                if (url == null || (url.length() > 0 && url.equals(fromUri))) {
                    cancelled = true;
                    if (downloadListener != null)
                        downloadListener.cancelled = true;
                    broadcastCancelled(fromUri);
                }
            }
        }
        // Every intent falls through so the base class queues it for onHandleIntent; the downloads
        // queued behind a cancel still run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return the destination file, or null if the download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> toPathUnacceptableMimeTypeSet, boolean overwrite) {
        // Stays null unless the try block runs to its end, so an IOException makes the method
        // return null.
        String returnPath = null;
        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            // A directory destination gets a file name guessed from the URL, so a URL ending in
            // song.mp3 saved into directory D becomes D/song.mp3.
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // Thrown before the try block and not an IOException, so it leaves onHandleIntent
                // with no broadcast.
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destFile = new File(destFile, filename);
            }

            // With overwrite off, an existing file counts as done: no request is made and no
            // started broadcast is sent, and onHandleIntent reports the file as downloaded unless
            // it was cancelled.
            if (!overwrite && destFile.exists()) {
                return destFile;
            }

            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }
                broadcastStarted(fromUri, destFile.getAbsolutePath());
                // Each download gets a fresh listener: the field lets cancel requests reach it,
                // and the local variable keeps this download's own listener.
                downloadListener = new BroadcastProgressListener(fromUri);
                BroadcastProgressListener listener = downloadListener;
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection connection = HttpDownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so a rejected content type takes
                    // the catch path, with an error broadcast and a null result.
                    if (toPathUnacceptableMimeTypeSet != null && HttpDownloadUtils.hasUnacceptableContentType(connection, toPathUnacceptableMimeTypeSet))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpDownloadUtils.downloadToFile(connection, destFile, listener);
                }
                returnPath = destFile.getAbsolutePath();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage());
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return returnPath != null ? new File(returnPath) : null;
    }

    private void broadcastStarted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent with the PROGRESS action, and carries the listener's progress value and its running
     * byte total.
     */
    private void broadcastDownloading(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Carries only the URI, which is null if no download has been handled yet.
     */
    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        bcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(bcastIntent);
    }

    /**
     * Callback that broadcasts the download progress of one URI
     */
    private final class BroadcastProgressListener implements HttpDownloadUtils.ProgressCallback {
        private String fromUri;
        /**
         * Running sum of every value passed to addDownloadedBytes, sent as EXTRA_TOTAL_BYTES with
         * each progress broadcast.
         */
        private long totalBytes;
        /**
         * Volatile because it is set from the main thread while read on the worker thread.
         */
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Once cancelled, it skips the broadcast and returns true, which is how the cancel flag
         * reaches the download code; until then it returns false.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastDownloading(fromUri, progressBytes, totalBytes);
            }

            return cancelled;
        }

        @Override
        public final void addDownloadedBytes(long bytes) {
            totalBytes += bytes;
        }
    }
}
