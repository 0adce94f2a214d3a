/*
 * Reads a remote track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the url and passes it to MetadataLoader. onPostExecute hands the result to the callback
 * unless the task was cancelled, and onCancelled also drops the callback so nothing is delivered
 * late.
 */
package com.mivorio.dev137436.app382229;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a remote file; empty metadata when it can't be read. */
public final class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> implements BackgroundTask {

    private MetadataCallback callback;

    public RemoteInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read. A call with no url throws ArrayIndexOutOfBoundsException
            // here, which the RuntimeException catch turns into empty metadata.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return MetadataLoader.readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                // The finally block frees the retriever on both the success and failure paths;
                // release is declared to throw IOException, hence the inner catch.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (!isCancelled() && callback != null) {
            callback.onMetadataReady(result);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
