package com.mivorio.dev137436.app382229;

/** How an episode is played by default: streamed, or downloaded into the cache and then played. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
