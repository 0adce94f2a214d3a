/*
 * A mutable record of one cache entry whose fields AudioCacheMap sets directly. Each CacheStatus
 * carries a string resource id, which is resolved for display by getLabel.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;

/** One entry of the download cache: its status, whether its file is downloaded, where, and the saved position. */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    String path = "";
    /**
     * -1 until a position is stored; AudioCacheMap.getInt returns it for unknown urls.
     */
    int position = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
