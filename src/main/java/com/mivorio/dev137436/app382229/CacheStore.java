/*
 * Declares a key-value store keyed by URL that holds strings, ints, booleans and status-tagged
 * items. It maps between URLs and file paths and takes a listener whose callback receives a file
 * path and a CacheStatus.
 */
package com.mivorio.dev137436.app382229;

public interface CacheStore {

    void registerListener(ItemListener listener);

    CacheItem getItem(String url);

    boolean contains(String url);

    boolean isStale(String url);

    /**
     * Takes a file path rather than a URL, unlike the other put methods; getUrl maps a path back
     * to its URL.
     */
    void putItem(String filePath, CacheItem.CacheStatus status);

    void putString(String url, String val);

    void putInt(String url, int val);

    void putIntWithType(String url, int val, CacheItem.CacheStatus status);

    void putBoolean(String url, boolean val);

    int getInt(String url);

    CacheItem.CacheStatus getType(String url);

    String getText(String url);

    String getPath(String url);

    String getUrl(String filePath);

    String getLastKey();

    public interface ItemListener {
        public void onItemChanged(String filePath, CacheItem.CacheStatus status);
    }
}
