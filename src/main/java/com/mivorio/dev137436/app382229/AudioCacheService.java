/*
 * Runs an Android service that owns one audio cache map, lets bound clients use it through the
 * CacheStore methods it delegates, and turns start commands into download, delete, save and load
 * requests. The long-running work happens in the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, started with startService. Their results come back as broadcasts to
 * three inner receivers, which update the map and resend outcomes under this service's own
 * AudioCache broadcast actions. The savingFile and loadingFile fields keep a second request for
 * the same file from being started while one is running. pendingFile lets switchCache chain a load
 * after the save of the current cache. Every map status change is both broadcast and forwarded to
 * the single registered listener.
 */
package com.mivorio.dev137436.app382229;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service maintaining cache of audio records downloaded and/or stored
 * into persistent cache
 */
public class AudioCacheService
    extends Service implements CacheStore {
    final private Handler handler = new Handler();
    /**
     * Name of the file the current map was last loaded from. It is set only when a load succeeds.
     * onDestroy saves back to it and switchCache compares against it. While it is empty, saveCache
     * ignores it, so nothing is written on destroy.
     */
    private String cacheFileName = "";
    /**
     * The one external listener. registerListener replaces it, and the map's own listener forwards
     * each change to it after broadcasting.
     */
    private CacheStore.ItemListener listener;
    /**
     * Name of the file whose load is in flight, or empty. loadCache skips a request for the same
     * name, and the loader receiver ignores broadcasts carrying any other name.
     */
    private String loadingFile;
    /**
     * File to load once the running save finishes. switchCache sets it and the saver receiver
     * consumes it on any save outcome.
     */
    private String pendingFile = "";
    private boolean loading;
    /**
     * Name of the file whose save is in flight, or empty. It guards saveCache and filters saver
     * broadcasts in the same way loadingFile does for loads.
     */
    private String savingFile;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every assignment to this field is either an AudioCacheMap or null, which is what the casts
     * in saveCache and the loader receiver depend on. It is null after onDestroy, so each delegate
     * checks for null.
     */
    private CacheStore cache = new AudioCacheMap();

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service typed as CacheStore, so their calls go through the
        // null-checking delegates below rather than straight to the map.
        return new ServiceBinder<CacheStore>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a missing map, or the shared EMPTY instance, with a fresh map before the
        // listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change in the map is first sent as a STATUS_CHANGE broadcast and then passed
        // to the external listener, if one is set. The loader receiver attaches the same
        // forwarding to every map it installs.
        cache.registerListener(new CacheStore.ItemListener() {
            @Override
            public final void onItemChanged(
                final String uri, final CacheItem.CacheStatus newStatus) {
                broadcastStatusChange(uri, newStatus);
                if (listener != null) {
                    listener.onItemChanged(uri, newStatus);
                }
            }
        });
        
        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters it and nulls the field, so it is never registered twice.
        if (downloaderReceiver == null) {
            // Listens for the four FileDownloader outcome actions. These are distinct from the
            // AudioCache actions this service sends, so it never receives its own rebroadcasts.
            final IntentFilter filter = new IntentFilter(
                "com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
          final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.SAVED");
          filter.addAction("com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          saverReceiver = new AudioCacheSaverReceiver();
          if (saverReceiver != null) {
              registerAppReceiver(saverReceiver, filter);
              // Clears the save guard so the first saveCache call of this instance is not taken
              // for a duplicate.
              saving = false;
              savingFile = "";
          }
        }
        
        if (loaderReceiver == null) {
          final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.LOADED");
          filter.addAction("com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null) {
              registerAppReceiver(loaderReceiver, filter);
              // Clears the load guard in the same way for loadCache.
              loading = false;
              loadingFile = "";
          }
        }
    }

    private void registerAppReceiver(
        final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 on, receivers are registered as not exported, so only broadcasts from inside
        // this app reach them. Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so any SAVED, CANCELLED or
        // ERROR broadcast for that save no longer reaches this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
          unregisterReceiver(loaderReceiver);
          loaderReceiver = null;
          loading = false;
          loadingFile = "";
        }
        // savingFile was just reset, so the duplicate check cannot block this call. If no cache
        // was ever loaded, cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the forwarding listener from the map before the reference is dropped.
            cache.registerListener((CacheStore.ItemListener)null);
        }
        // From here on, every CacheStore delegate returns its default value and every write is
        // dropped.
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The local action and extra strings must match exactly
        // what senders put into the intent.
        final String action = intent.getAction();
        final String START = "com.mivorio.dev137436.app382229.AudioCache.action.START";
        final String DOWNLOAD = "com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD";
        final String DELETE = "com.mivorio.dev137436.app382229.AudioCache.action.DELETE";
        final String SAVE_CACHE = "com.mivorio.dev137436.app382229.AudioCache.action.SAVE_CACHE";
        final String LOAD_CACHE = "com.mivorio.dev137436.app382229.AudioCache.action.LOAD_CACHE";
        final String SET_ITEM = "com.mivorio.dev137436.app382229.AudioCache.action.SET_ITEM";
        final String FILE_NAME = "com.mivorio.dev137436.app382229.extra.FILENAME";
        final String FROM_URI = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String OVERWRITE = "com.mivorio.dev137436.app382229.extra.OVERWRITE";
        final String AUTOPLAY = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";

        // START and SET_ITEM are accepted but do no work beyond starting the service.
        if (action.equals(START)) {
            // No action required at this time.
        } else if (action.equals(SAVE_CACHE)) {
            String file = intent.getStringExtra(FILE_NAME);
            // A missing or empty FILENAME extra falls back to the fixed default cache file name.
            // The same fallback is used for LOAD_CACHE below.
            if (file == null || file.length() == 0) {
                file = "com.mivorio.dev137436.app382229_cache.dat";
            }
            saveCache(file);
        } else if (action.equals(LOAD_CACHE)) {
            String file = intent.getStringExtra(FILE_NAME);
            if (file == null || file.length() == 0) {
                file = "com.mivorio.dev137436.app382229_cache.dat";
            }
            loadCache(file);
        } else if (action.equals(SET_ITEM)) {
            // No action required at this time.
        } else if (action.equals(DOWNLOAD)) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false. A missing FROM_URI reaches
            // downloadFile as null, which rejects it.
            final String fromUri = intent.getStringExtra(FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            downloadFile(fromUri, overwrite, autoplay);
        } else if (action.equals(DELETE)) {
            // DELETE takes the URI of the item to remove from the same FROM_URI extra that
            // DOWNLOAD uses.
            final String name = intent.getStringExtra(FROM_URI);
            deleteCachedFile(name);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // pending intents are not redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Inner helper class for receiving broadcasts from FileDownloader
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        /**
         * Every branch first drops broadcasts whose URI is null, empty or absent from the map.
         * Downloads the map does not know about therefore leave no status trace.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String DOWNLOADING
                = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADING";
            final String DOWNLOADED
                = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADED";
            final String CANCELLED
                = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.CANCELLED";
            final String ERROR = "com.mivorio.dev137436.app382229.FileDownloader.broadcast.ERROR";
            final String FROM_URI = "com.mivorio.dev137436.app382229.extra.FROM_URI";
            final String TO_PATH = "com.mivorio.dev137436.app382229.extra.TO_PATH";
            final String AUTOPLAY = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";
            final String ERROR_MESSAGE
                = "com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE";

            if (DOWNLOADING.equals(action)) {
                final String uri = intent.getStringExtra(FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                final String path = intent.getStringExtra(TO_PATH);
                // putItem fires the map listener, so a STATUS_CHANGE broadcast goes out before the
                // DOWNLOADING broadcast sent just below.
                cache.putItem(uri, CacheItem.CacheStatus.DOWNLOADING);
                AudioCacheService.this.broadcastDownloading(uri, path);
            }

            if (DOWNLOADED.equals(action)) {
                final String uri = intent.getStringExtra(FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                final String path = intent.getStringExtra(TO_PATH);
                // Setting the flag that isStale reads marks the file as stored. Until
                // deleteCachedFile clears it, downloadFile serves this URI from disk.
                cache.putBoolean(uri, true);
                cache.putItem(uri, CacheItem.CacheStatus.DOWNLOADED);
                // The autoplay choice made in downloadFile travels through the downloader and is
                // echoed in the DOWNLOADED broadcast, so the receiver of that broadcast can act on
                // it.
                final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                AudioCacheService.this.broadcastDownloaded(
                    uri, path, autoplay);
            }
            else if (CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                // Only the status changes. No extra CANCELLED broadcast is sent beyond the
                // STATUS_CHANGE the listener produces.
                cache.putItem(uri, CacheItem.CacheStatus.CANCELLED);
            }

            else if (ERROR.equals(action)) {
                final String uri = intent.getStringExtra(FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                cache.putItem(uri, CacheItem.CacheStatus.ERROR);
                final String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                // A non-empty message travels in the FILE extra of the ERROR broadcast. Otherwise
                // FILE is sent as an empty string.
                if (null != errorMessage && errorMessage.length() > 0) {
                    broadcastError(errorMessage);
                }
                else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Broadcast that file is being downloaded (to cache from web,
     * for example).
     *
     * @param  fromUri  URL of file to be downloaded.
     * @param  toPath  Path of file in local cache.
     */
    final void broadcastDownloading(
        final String fromUri, final String toPath) {
        // Resends the downloader's progress under the AudioCache namespace, so clients only need
        // to listen to this service.
        final String DOWNLOADING
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADING";
        final String FROM_URI
            = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String TO_PATH = "com.mivorio.dev137436.app382229.extra.TO_PATH";
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that file was downloaded (to cache from web,
     * for example).
     *
     * @param  fromUri  URL of file to be downloaded.
     * @param  toPath  Name of file in local cache to which
     *                 downloaded file was saved.
     */
    final void broadcastDownloaded(
        final String fromUri, final String toPath,
        final boolean autoplay) {
        final String DOWNLOADED
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADED";
        final String FROM_URI
            = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String TO_PATH
            = "com.mivorio.dev137436.app382229.extra.TO_PATH";
        final String AUTOPLAY
            = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that file is already present in cache.
     *
     * @param  fromUri  URL of requested file.
     * @param  toPath  Path of file in local cache.
     */
    final void broadcastAlreadyInCache(
        final String fromUri, final String toPath,
        final boolean autoplay) {
        // Sent by downloadFile in place of starting a download, with the same extras as DOWNLOADED
        // so a client can treat both alike.
        final String ALREADY_IN_CACHE
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.ALREADY_IN_CACHE";
        final String FROM_URI
            = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String TO_PATH
            = "com.mivorio.dev137436.app382229.extra.TO_PATH";
        final String AUTOPLAY
            = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";
        final Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Broadcast error.
     */
    final void broadcastError() {
        final String ERROR
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR";
        final String FILE
            = "com.mivorio.dev137436.app382229.extra.FILE";
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All three error broadcasts share one action. This one puts an empty string in FILE, and
        // the overload below puts the message text there.
        intent.putExtra(FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Broadcast error.
     */
    final void broadcastError(final String errorMessage) {
        final String ERROR
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR";
        final String FILE
            = "com.mivorio.dev137436.app382229.extra.FILE";
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastDeleteError, this puts the message in FILE and sets no ERROR_MESSAGE
        // extra.
        intent.putExtra(FILE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that a cached file could not be deleted.
     */
    final void broadcastDeleteError(
        final String fromUri, final String errorMessage) {
        final String ERROR
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR";
        final String ERROR_MESSAGE
            = "com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE";
        final String FILE
            = "com.mivorio.dev137436.app382229.extra.FILE";
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this error form sets ERROR_MESSAGE, and here FILE holds the URI. Clients can tell a
        // failed delete apart by whether ERROR_MESSAGE is present.
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that the status of a cache item changed.
     */
    final void broadcastStatusChange(
        final String file, final CacheItem.CacheStatus newStatus) {
        final String STATUS_CHANGE
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.STATUS_CHANGE";
        final String FILE = "com.mivorio.dev137436.app382229.extra.FILE";
        final String STATUS = "com.mivorio.dev137436.app382229.extra.STATUS";
        final Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers must convert it back, for
        // example with CacheStatus.valueOf.
        intent.putExtra(STATUS, newStatus.name());
        intent.putExtra(FILE, file);
        sendBroadcast(intent);
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        // The read delegates give fixed defaults while cache is null, that is, after onDestroy: an
        // empty item here, then false, false, -1, NONE and empty strings.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean contains(final String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    @Override
    public final boolean isStale(final String fileName) {
        return cache != null ? cache.isStale(fileName) : false;
    }

    @Override
    public final int getInt(final String fileName) {
        return cache != null ? cache.getInt(fileName) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getType(final String fileName) {
        return cache != null ? cache.getType(fileName) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getText(final String fileName) {
        return cache != null ? cache.getText(fileName) : "";
    }

    @Override
    public final String getUrl(final String fileName) {
        return cache != null ? cache.getUrl(fileName) : "";
    }

    @Override
    public final String getPath(final String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }

    @Override
    public final String getLastKey() {
        return cache != null ? cache.getLastKey() : "";
    }

    @Override
    public final void putInt(final String fileName, final int id) {
        // The write delegates drop the value silently when cache is null rather than failing.
        if (cache != null) {
            cache.putInt(fileName, id);
        }
    }

    @Override
    public final void putBoolean(final String fileName, boolean stale) {
        if (cache != null) {
            cache.putBoolean(fileName, stale);
        }
    }

    @Override
    public final void putString(final String uri, final String path) {
        if (cache != null) {
            cache.putString(uri, path);
        }
    }

    @Override
    public final void putItem(final String uri
        , final CacheItem.CacheStatus type) {
        if (cache != null) {
            cache.putItem(uri, type);
        }
    }

    @Override
    public final void putIntWithType(final String path, final int id
        , final CacheItem.CacheStatus type) {
        if (cache != null) {
            cache.putIntWithType(path, id, type);
        }
    }

    @Override
    public final void registerListener(final CacheStore.ItemListener newListener) {
        // The listener is only stored here, never handed to the map. The forwarding listener from
        // onCreate or the loader receiver calls it, and passing null stops the forwarding.
        listener = newListener;
    }

    /**
     * Download file from web
     *
     * @param  fromUri  Address of file to download.
     * @param  overwrite  Should file be re-downloaded and overwritten
     *                    if in cache?
     * @param  autoplay  Should file be played automatically?
     * 
     * @return True if file is already in cache or its download was
     *         started; false otherwise.
     */
    public final boolean downloadFile(
        final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Returns false without any broadcast for a null cache or a null or empty URI.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // This is the cache-hit path. Unless overwrite is set, a flagged URI whose file still
        // exists at the getText path is marked READY and announced as ALREADY_IN_CACHE, with no
        // network use. If the flag is set but the file has gone, the code falls through and
        // downloads it again.
        if (!overwrite && cache.isStale(fromUri)) {
            final String path = cache.getText(fromUri);
            if (new File(path).exists()) {
                cache.putItem(fromUri, CacheItem.CacheStatus.READY);
                AudioCacheService.this.broadcastAlreadyInCache(
                    fromUri, path, autoplay);
                return true;
            }
        }
        
        // The network check comes after the cache check, so cached files are still served while
        // offline.
        if (!NetworkPolicy.isAvailable()) return false;

        // QUEUED is set before the downloader starts. The downloader's DOWNLOADING broadcast then
        // moves the item on through the receiver above.
        cache.putItem(fromUri, CacheItem.CacheStatus.QUEUED);
        // Creates the directory named by getLastKey, along with any missing parents. The result of
        // mkdirs is not checked.
        final File dir = new File(cache.getLastKey());
        dir.mkdirs();
        // The path from getPath is stored with putString, and TO_PATH below is read back through
        // getText.
        final String filePath = cache.getPath(fromUri);
        cache.putString(fromUri, filePath);

        final String FROM_URI = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String TO_PATH = "com.mivorio.dev137436.app382229.extra.TO_PATH";
        final String AUTOPLAY = "com.mivorio.dev137436.app382229.extra.AUTOPLAY";
        final String OVERWRITE = "com.mivorio.dev137436.app382229.extra.OVERWRITE";
        final String ACCEPT_HEADER = "com.mivorio.dev137436.app382229.extra.ACCEPT_HEADER";
        final String MIME_TYPES = "com.mivorio.dev137436.app382229.extra.UNACCEPTABLE_MIME_TYPES";
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, cache.getText(fromUri));
        // Asks for audio content and lists text/html as unacceptable. How the downloader uses
        // these two extras is up to it.
        intent.putExtra(ACCEPT_HEADER, "audio/*");
        intent.putExtra(AUTOPLAY, autoplay);
        // The caller's overwrite also tells the downloader whether to replace a file already on
        // disk.
        intent.putExtra(OVERWRITE, overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(MIME_TYPES, unacceptableMimeTypes);
        // A true result means only that the download request was sent. The outcome arrives later
        // through FileDownloaderReceiver.
        startService(intent);
        return true;
    }

    /**
     * Cancel download of file specified by Uri.
     * 
     * @param  fromUri  Web address of file being downloaded
     */
    public final void cancelDownload(final String fromUri) {
      // Does nothing for an unavailable cache or an empty URI. No result is returned.
      if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        
      final CacheItem.CacheStatus status = cache.getType(fromUri);
      if (status == CacheItem.CacheStatus.QUEUED) {
        // Queued items are left as they are.
      }
      else if (status == CacheItem.CacheStatus.DOWNLOADING) {
        final String ACTION
            = "com.mivorio.dev137436.app382229.FileDownloader.action.CANCEL";
        final String FROM_URI = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        // The intent pairs the CANCEL action with an explicit FileDownloader component and sets no
        // data URI.
        final Intent intent = new Intent(
            ACTION, null, getApplicationContext()
            , FileDownloader.class);
        intent.putExtra(FROM_URI, fromUri);
        startService(intent);
      }
    }

    /**
     * Delete given file from cache.
     * 
     * @param  fromUri  Web address of file being deleted
     * 
     * @return False if the cache is unavailable or the file is not
     *         cached; true otherwise.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for an unavailable cache or an empty URI, before any other check.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        
        // The delete is also refused while NetworkPolicy reports no network, even though only a
        // local file is removed.
        if (!NetworkPolicy.isAvailable()) return false;
        
        // Only items whose stored flag is set can be deleted. For any other item the method
        // returns false and nothing changes.
        if (!cache.isStale(fromUri)) return false;
        final String path = cache.getText(fromUri);
        // With an empty stored path the method still returns true, but it changes nothing and
        // sends no broadcast.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The delete runs in FileDeleteTask, and the callback goes through this service's
                // null-checking delegates. If the service has been destroyed by the time it
                // completes, the flag and status updates are dropped, but the broadcast is still
                // sent.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                              AudioCacheService.this.putBoolean(fromUri, false);
                              AudioCacheService.this.putItem(fromUri, CacheItem.CacheStatus.READY);
                              AudioCacheService.this.broadcastDeleted(fromUri, path);
                            }
                            else {
                              // On failure the error text is built from the unable_to_delete_file
                              // string resource with the path filled in.
                              AudioCacheService.this.broadcastDeleteError(fromUri,
                                  AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
            }
            else {
                // If the file is already missing, the flag is cleared and the item set to READY at
                // once. No DELETED broadcast is sent in this case.
                cache.putBoolean(fromUri, false);
                cache.putItem(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        // True means a delete was started or the entry was reset, not that a file was removed.
        return true;
    }

    /**
     * Broadcast that file was deleted from cache.
     */
    final void broadcastDeleted(
        final String fromUri, final String toPath) {
        final String DELETED
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.DELETED";
        final String FROM_URI
            = "com.mivorio.dev137436.app382229.extra.FROM_URI";
        final String TO_PATH
            = "com.mivorio.dev137436.app382229.extra.TO_PATH";
        final Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that saving or loading of the cache was cancelled.
     */
    final void broadcastCancelled(final String file) {
        // The saver and loader receivers both use this broadcast. Its FILENAME extra tells clients
        // which file the cancelled operation was for.
        final String CANCELLED
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.CANCELLED";
        final String FILENAME
            = "com.mivorio.dev137436.app382229.extra.FILENAME";
        final Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, file);
        sendBroadcast(intent);
    }
    
    /**
     * Save cache to file, unless it is already being saved there.
     * 
     * @param  fileName  Name of file to which cache should be saved.
     */
    final void saveCache(final String fileName) {
        // Skips an empty name or a missing cache. It also skips a second save to the file already
        // being saved, but a save to a different file replaces savingFile, and broadcasts for the
        // earlier file are then ignored.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFile)) {
            return;
        }
        final String AUDIO_CACHE = "com.mivorio.dev137436.app382229.extra.AUDIO_CACHE";
        final String FILENAME = "com.mivorio.dev137436.app382229.extra.FILENAME";
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast is valid because cache only ever holds an AudioCacheMap. The map is passed to
        // AudioCacheSaver as a Parcelable extra.
        intent.putExtra(AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(FILENAME, fileName);
        // savingFile is set before the saver starts, so its result broadcast can be matched by
        // name.
        saving = true;
        savingFile = fileName;
        startService(intent);
    }
    
    /**
     * Receiver for broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String SAVED = "com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.SAVED";
            final String CANCELLED
                = "com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.CANCELLED";
            final String ERROR
                = "com.mivorio.dev137436.app382229.AudioCacheSaver.broadcast.ERROR";
            final String FILENAME
                = "com.mivorio.dev137436.app382229.extra.FILENAME";

            // A broadcast whose FILENAME does not match savingFile is ignored. SAVED, CANCELLED
            // and ERROR all clear the guard and then start any pending load, so switchCache
            // proceeds even when the save fails.
            if (SAVED.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                if (name == null || !name.equals(savingFile)) return;
                AudioCacheService.this.broadcastSaved(name);
                saving = false;
                savingFile = "";
                if (pendingFile == null || pendingFile.length() <= 0) {
                    return;
                }
                // Example: switchCache("b") while "a" is loaded sets pendingFile to "b" and saves
                // "a". SAVED for "a" then calls loadCache("b"), and a later LOADED for "b" sets
                // cacheFileName to "b".
                loadCache(pendingFile);
                pendingFile = "";
                return;
            }
            else if (CANCELLED.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                if (name == null || !name.equals(savingFile)) return;
                AudioCacheService.this.broadcastCancelled(name);
                saving = false;
                savingFile = "";
                if (pendingFile == null || pendingFile.length() <= 0) {
                    return;
                }
                loadCache(pendingFile);
                pendingFile = "";
                return;
            }
            else if (ERROR.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                if (name == null || !name.equals(savingFile)) return;
                AudioCacheService.this.broadcastError();
                saving = false;
                savingFile = "";
                if (pendingFile == null || pendingFile.length() <= 0) {
                    return;
                }
                loadCache(pendingFile);
                pendingFile = "";
                return;
            }
        }
    }

    /**
     * Broadcast that file was saved.
     * 
     * @param  fileName  File to which cache was saved
     */
    final void broadcastSaved(final String fileName) {
        final String SAVED
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.SAVED";
        final String FILENAME
            = "com.mivorio.dev137436.app382229.extra.FILENAME";
        final Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Load cache from file.
     * 
     * @param  fileName  Name of file from which cache should be loaded.
     */
    final void loadCache(final String fileName) {
      // Skips an empty name, a missing cache or a repeat request for the file already loading. A
      // new name replaces loadingFile, so results for the earlier file are then ignored.
      if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFile)) {
          return;
      }
      final String FILENAME = "com.mivorio.dev137436.app382229.extra.FILENAME";
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(FILENAME, fileName);
      loading = true;
      // loadingFile is set before the loader starts, so LOADED can be matched by name.
      loadingFile = fileName;
      startService(intent);
      // Clears pendingFile when this load is the one it was waiting for, so the saver receiver
      // will not start the same load again.
      if (fileName.equals(pendingFile)) {
          pendingFile = "";
      }
    }

    /**
     * Receiver for broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String LOADED = "com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.LOADED";
            final String CANCELLED
                = "com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.CANCELLED";
            final String ERROR
                = "com.mivorio.dev137436.app382229.AudioCacheLoader.broadcast.ERROR";
            final String FILENAME
                = "com.mivorio.dev137436.app382229.extra.FILENAME";
            final String AUDIO_CACHE
                = "com.mivorio.dev137436.app382229.extra.AUDIO_CACHE";

            if (LOADED.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                // Only the result for loadingFile is accepted.
                if (name == null || !name.equals(loadingFile)) return;
                // cacheFileName changes only on success, so a cancelled or failed load keeps the
                // current map and its file name.
                cacheFileName = name;
                // The whole map is replaced by the one carried in the broadcast. Reads made before
                // this point came from the previous map.
                cache = (AudioCacheMap)intent.getParcelableExtra(AUDIO_CACHE);
                if (name.equals(pendingFile)) pendingFile = "";
                // The new map gets the same broadcast-then-forward listener that onCreate put on
                // the first map. Without it, its changes would reach neither STATUS_CHANGE nor the
                // external listener.
                cache.registerListener(new CacheStore.ItemListener() {
                    public final void onItemChanged(final String uri, final CacheItem.CacheStatus newStatus) {
                        broadcastStatusChange(uri, newStatus);
                        if (null != listener) {
                          listener.onItemChanged(uri, newStatus);
                        }
                    }
                });
                AudioCacheService.this.broadcastLoaded(name);
                loading = false;
                loadingFile = "";
                return;
            }
            else if (CANCELLED.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                if (name == null || !name.equals(loadingFile)) return;
                // A cancelled or failed load only clears the guard and reports the outcome. The
                // current map stays in use.
                AudioCacheService.this.broadcastCancelled(name);
                loading = false;
                loadingFile = "";
                return;
            }
            else if (ERROR.equals(action)) {
                final String name = intent.getStringExtra(FILENAME);
                if (name == null || !name.equals(loadingFile)) return;
                AudioCacheService.this.broadcastError();
                loading = false;
                loadingFile = "";
                return;
            }
        }
    }

    /**
     * Broadcast that cache was loaded.
     * 
     * @param  fileName  File from which cache was loaded
     */
    final void broadcastLoaded(final String fileName) {
        final String LOADED
            = "com.mivorio.dev137436.app382229.AudioCache.broadcast.LOADED";
        final String FILENAME
            = "com.mivorio.dev137436.app382229.extra.FILENAME";
        final Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Switch to the cache stored in given file, saving the current
     * cache first.
     * 
     * @param  fileName  Name of file from which cache should be loaded.
     */
    public final void switchCache(final String fileName) {
        // An empty name is ignored.
        if (fileName.length() <= 0) return;
        // With no file loaded yet, there is nothing to save first, so the new file is loaded at
        // once.
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(fileName);
            return;
        }
        // A different file is only queued here. The save of the current file must finish before
        // the saver receiver starts the load. If that save is already running, saveCache returns
        // early, but the pending load still starts when the running save ends.
        if (!fileName.equals(cacheFileName)) {
            pendingFile = fileName;
            saveCache(cacheFileName);
        } else {
            // Asking for the file already loaded clears any queued switch and starts nothing.
            pendingFile = "";
        }
    }
}
