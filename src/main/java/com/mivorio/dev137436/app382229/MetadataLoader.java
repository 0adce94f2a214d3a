/*
 * Reads an asset's audio tags on a background thread and passes them to a MetadataCallback.
 * doInBackground hands the descriptors to extractMetadata, which feeds the first one to a
 * MediaMetadataRetriever and builds a TrackMetadata through readMetadata. A read failure yields
 * TrackMetadata.empty(). onPostExecute delivers the result unless the task was cancelled, and
 * onCancelled clears the callback so a cancelled load never reports back.
 */
package com.mivorio.dev137436.app382229;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements BackgroundTask {

    private MetadataCallback callback;

    public MetadataLoader(MetadataCallback callback) {
        this.callback = callback;
    }

    /** Reads the metadata of the first descriptor, or returns empty metadata if it can't be read. */
    private static TrackMetadata extractMetadata(AssetFileDescriptor... file) {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        // Only file[0] is read and any further descriptors are ignored; a null first descriptor
        // returns empty metadata without reading.
        if (file[0] != null) {
            try {
                AssetFileDescriptor asset = file[0];
                // Offset and length limit reading to this asset's region within the descriptor's
                // file.
                metadata.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

                return readMetadata(metadata);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();

            } finally {
                try {
                    // Runs after both the successful return and a caught exception, so the
                    // retriever is released either way.
                    metadata.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackMetadata.empty();
    }

    /** The tags of the retriever's data source. */
    static TrackMetadata readMetadata(MediaMetadataRetriever metadata) {
        TrackMetadata.MetadataBuilder result = new TrackMetadata.MetadataBuilder();

        result.setTitle(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

        String artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Falls back to the album-artist tag when the track has no artist tag.
        if (artist == null) {
            artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        result.setArtist(artist);

        result.setAlbum(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        result.setYear(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        result.setDuration(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        result.setGenre(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

        return result.build();
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor... file) {
        return extractMetadata(file);
    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {
        if (!isCancelled() && callback != null) {
            callback.onMetadataReady(result);
        }
    }

    @Override
    protected final void onCancelled() {
        callback = null;

    }



}
