package com.mivorio.dev137436.app382229;

/** What a SHOUTcast server's status page tells of its stream. */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the stream is online, 0 when offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /** The one info of no stream, told apart by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
