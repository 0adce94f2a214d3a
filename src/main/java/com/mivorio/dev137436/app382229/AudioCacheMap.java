/*
 * Holds the download cache as a url-to-CacheItem map. An entry is created the first time any put
 * touches a url, and a read of an unknown url gets a fresh empty item. The map travels through
 * parcels and to disk as one JSON object, each url mapped to its status, downloaded flag, path and
 * position, so writeToParcel, the creator, AudioCacheSaver and AudioCacheLoader all share one
 * format. Only status changes reach the registered listener.
 */
package com.mivorio.dev137436.app382229;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The download cache in memory, keyed by url; parcelled to AudioCacheSaver and back from AudioCacheLoader. */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** A cache that holds nothing, for when there is no cache yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the JSON output and getUrl's search follow the order in which
     * urls were first put.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private ItemListener listener;

    @Override
    public void registerListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not stored, so writing to it changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isStale(String url) {
        // Answers with the entry's downloaded flag, which is false for an unknown url.
        return getItem(url).downloaded;
    }

    /**
     * Lookup that creates the entry when it is missing; it is the only way items enter the map.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public void putItem(String filePath, CacheItem.CacheStatus status) {
        // Only this put notifies the listener; putString, putInt and putBoolean change their
        // fields silently.
        entry(filePath).status = status;
        if (listener != null) {
            listener.onItemChanged(filePath, status);
        }
    }

    @Override
    public void putString(String url, String val) {
        entry(url).path = val;
    }

    @Override
    public void putInt(String url, int val) {
        entry(url).position = val;
    }

    @Override
    public void putIntWithType(String url, int val, CacheItem.CacheStatus status) {
        entry(url).position = val;
        // Goes through putItem so the listener hears of the status.
        putItem(url, status);
    }

    @Override
    public void putBoolean(String url, boolean val) {
        entry(url).downloaded = val;
    }

    @Override
    public int getInt(String url) {
        return getItem(url).position;
    }

    @Override
    public CacheItem.CacheStatus getType(String url) {
        return getItem(url).status;
    }

    @Override
    public String getText(String url) {
        return getItem(url).path;
    }

    /** Where the file of url is kept in the cache folder. */
    @Override
    public String getPath(String url) {
        // Names the file by the url's hash in hex plus the file name guessed from the url, so two
        // urls ending in the same name get different files; a hash of -1 gives the prefix
        // "ffffffff".
        return new File(getLastKey(), Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    @Override
    public String getUrl(String filePath) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // Paths default to "", so an item that was never given a path matches only an empty
            // filePath.
            if (e.getValue().path.equals(filePath)) {
                return e.getKey();
            }
        }
        // "" when no entry has this path.
        return "";
    }

    /** The cache folder: the app's own podcasts folder on shared storage. */
    @Override
    public String getLastKey() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app382229/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("status", item.status.name()).put("downloaded", item.downloaded)
                    .put("path", item.path).put("position", item.position));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String url = keys.next();
            JSONObject o = json.getJSONObject(url);
            CacheItem item = map.entry(url);
            // An unknown status name throws IllegalArgumentException, which AudioCacheLoader
            // catches as a RuntimeException.
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
            item.path = o.getString("path");
            item.position = o.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The listener is not written, so a map read back from a parcel has none.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
