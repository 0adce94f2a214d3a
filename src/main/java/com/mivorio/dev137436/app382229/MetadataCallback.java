package com.mivorio.dev137436.app382229;

/** Told the tags a track-info lookup read. */
public interface MetadataCallback {
    void onMetadataReady(TrackMetadata metadata);
}
