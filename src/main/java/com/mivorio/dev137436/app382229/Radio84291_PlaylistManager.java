/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time on
 * the service's worker thread, and reports each outcome through broadcasts. LOAD reads a stored
 * playlist through a loader and keeps it only if its age fits the allowed maximum. EXPAND rebuilds
 * the shared current playlist from four string-array resources and may then save it, and SAVE
 * writes the current playlist to a named file. Each step records its status both in a field and in
 * shared preferences, so the static query helpers can answer from any component without a service
 * instance. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag and
 * cancel the running loader or expander before the queue reaches it.
 */
package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84291_PlaylistManager extends IntentService {
    /**
     * Set on the worker thread by EXPAND and read on the main thread by onStartCommand and
     * onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced on each load or save, so cancel and onDestroy always reach the most recent job's
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev137436.app382229.Radio84291.PlaylistManager";
    /**
     * Shared by every instance and by the rest of the app through the static accessors; this class
     * replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirror of the last value written by setStatus; the broadcasts take their STATUS extra from
     * here.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread, and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio84291_PlaylistManager() {
        super("Radio84291_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet; the stored text is turned back into the enum by its name.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper contextWrapper) {
        String s;
        PlaylistLoadStatus playlistLoadStatus = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            s = playlistLoadStatus.name();
            playlistLoadStatus = PlaylistLoadStatus.valueOf(sharedPreferences.getString("STATUS", s));
        }
        return playlistLoadStatus;
    }

    /**
     * These helpers read only the persisted status, so they reflect the last setStatus call even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus playlistLoadStatus = Radio84291_PlaylistManager.getStatus(contextWrapper);
        return playlistLoadStatus == PlaylistLoadStatus.LOADING || playlistLoadStatus == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio84291_PlaylistManager.getStatus(contextWrapper) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus playlistLoadStatus = Radio84291_PlaylistManager.getStatus(contextWrapper);
        return playlistLoadStatus == PlaylistLoadStatus.SAVING || playlistLoadStatus == PlaylistLoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so its file write can finish;
        // otherwise a pending or running load is marked cancelled by setting its state directly.
        if (this.status != PlaylistLoadStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander is cancelled whatever the status.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD needs a non-empty file name; the max age defaults to 86,400,000 ms (24 hours)
            // when the extra is absent.
            if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistLoadStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel overrides whatever
                    // status loadPlaylist set and any playlist it returned is dropped.
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is published before the broadcast so receivers calling
                            // getCurrentPlaylist see it; the status stays FRESH as loadPlaylist
                            // set it.
                            currentPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(intent);
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // STATUS tells the receiver why nothing was loaded, e.g. STALE when the
                        // file is older than the max age, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS", this.status.name());
                        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(intent);
                    }
                } else {
                    // A null or empty file name means nothing is opened.
                    this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistLoadStatus.EXPANDING);
                // EXPAND works on a snapshot of the shared playlist, so a later setCurrentPlaylist
                // does not change the playlist being expanded.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each extra is an array resource id; an absent extra gives 0.
                    int filesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty-string name turns saving off here; savePlaylist applies its
                    // own name checks.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist;
                    // A cancel that arrived before expansion started skips the resource reads.
                    if (this.cancelled) {
                        this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy the rest of its metadata so the rebuilt
                            // playlist keeps it.
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesXmlRes);
                                String[] titles = resources.getStringArray(titlesXmlRes);
                                String[] descriptions = resources.getStringArray(descXmlRes);
                                String[] types = resources.getStringArray(typesXmlRes);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.homepage = current.homepage;
                                // The arrays are passed in the order files, titles, descriptions,
                                // types; expand fills the tracks and build yields the new
                                // playlist.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled during expand wins over any result it produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistLoadStatus.EXPANDED);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast,
                            // which carries only its id.
                            currentPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor id.
                    this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistLoadStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist turns a null playlist or a null
                // or empty name into ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // CANCEL is handled here because onHandleIntent takes queued intents one by one and would
        // see it only after the current job ends. The flags are set before stopSelf so the worker
        // finds them when its current step returns.
        if (intent != null && "com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.CANCEL".equals(action = intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The error broadcast carries the current status name; file name and playlist id are added
     * only when known, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns the stored playlist only when it opens without error or cancel and is fresh enough.
     * Otherwise it returns null with the reason left in status (STALE, NOT_FOUND, ERROR_LOADING),
     * or still LOADING if open reported an error or cancel without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            // FileNotFoundException must be caught before its superclass IOException; the reverse
            // order would not compile, and the missing-file case would lose its own NOT_FOUND
            // status.
            try {
                // The clock is read before open, so age is measured from the start of the load.
                long age = System.currentTimeMillis();
                this.playlistLoader.open(this, fileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                    // Age is now minus the file's last-modified time. E.g. now 100,000,000 and
                    // modified 10,000,000 gives 90,000,000, over the 86,400,000 default, so the
                    // status is STALE; a future timestamp gives a negative age and also counts as
                    // stale.
                    age -= this.playlistLoader.lastModified;
                    // A non-positive max age means any stored playlist is fresh.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistLoadStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistLoadStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistLoadStatus.NOT_FOUND);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the file name and returns early; a null playlist, a null or empty name,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistLoadStatus.SAVING);
            // The saving loader takes over the loader field, which onDestroy leaves alone while
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                this.setStatus(PlaylistLoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field is set first so broadcasts on this thread use the new value; commit writes
     * synchronously, so a getStatus call from elsewhere right afterwards already sees it.
     */
    private void setStatus(PlaylistLoadStatus playlistLoadStatus) {
        this.status = playlistLoadStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistLoadStatus.name());
                editor.commit();
            }
        }
    }
}
