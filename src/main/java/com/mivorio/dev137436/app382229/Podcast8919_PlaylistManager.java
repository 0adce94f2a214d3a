/*
 * Runs playlist load, expand and save requests as a background intent service, one intent at a
 * time, and reports each outcome through broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from the current one plus string-array resources, and SAVE writes the current playlist. Each
 * step records its PlaylistLoadStatus both in a field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. The result is
 * kept in a static field shared with other callers, and CANCEL is acted on early in
 * onStartCommand.
 */
package com.mivorio.dev137436.app382229;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast8919_PlaylistManager extends IntentService
{
    /**
     * Kept volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses these on the worker thread; a CANCEL reaches the current loader or
     * expander through them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset within an instance, so a later LOAD reports
     * CANCELLED_LOADING and a later EXPAND skips expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send this value, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance; written by LOAD, EXPAND and setCurrentPlaylist,
     * and read by EXPAND as its template and by SAVE as the playlist to write.
     */
    private static Playlist currentPlaylist;

    public Podcast8919_PlaylistManager()
    {
        // Used to name the worker thread, important only for debugging.
        super("Podcast8919_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file opens without cancel or error and is young
     * enough, otherwise null. Age is now minus the loader's lastModified; a maxAgeMilliSecs of
     * zero or less turns the check off, and a negative age counts as stale. With the default
     * 86400000 ms, a file written 48 hours ago has age 172800000 and becomes STALE. If open ends
     * cancelled or in error, no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                long currentTimeMillis = System.currentTimeMillis();

                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError())
                {
                    long fileTimeAge = currentTimeMillis - playlistStore.lastModified;

                    if (maxAgeMilliSecs > 0 && (fileTimeAge < 0 || fileTimeAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // A missing file gets its own status, distinct from read errors, and the method
                // still returns null.
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when no STATUS entry exists yet;
     * it works from any ContextWrapper because it opens the same preference file instead of
     * touching the service's field.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context)
    {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                status = PlaylistLoadStatus.valueOf(preferences.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
     * the filename. Otherwise the status moves through SAVING to SAVED and PLAYLIST_SAVED is
     * broadcast with the filename, or a throwing write gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistLoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;

            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistLoadStatus.SAVED);

                // Broadcast a message to the main thread that the playlist was saved
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persists the name with commit, which writes synchronously, so a getStatus call made after
     * this returns already sees the new value.
     */
    private void setStatus(PlaylistLoadStatus s)
    {
        status = s;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must run before this; filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast a message to the main thread that an error occurred and current status
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME",filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistLoadStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistLoadStatus.EXPANDING;
    }
    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistLoadStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistLoadStatus.LOADING || currentStatus == PlaylistLoadStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING both count as saving; an EXPAND that requests a save passes through
     * EXPANDING before SAVING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistLoadStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistLoadStatus.SAVING || currentStatus == PlaylistLoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A pending or running expander is cancelled whatever the status, while the loader is only
     * marked cancelled when no save is in progress.
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel the loader if we are still saving
        if (status != PlaylistLoadStatus.SAVING)
        {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the service's worker thread, one queued intent at a time; a null intent or an
     * unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME");
                // 86400000 ms is used when the extra is absent; passing zero or a negative value
                // disables the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes priority over a result: a CANCEL that arrived during the
                    // load discards the playlist even if it was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Broadcast a message to the main thread that the playlist is ready
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null, for example STALE for an
                            // old file or NOT_FOUND; the STATUS extra carries whichever status was
                            // set last.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistLoadStatus.EXPANDING);
                // Expansion starts from whatever playlist the last LOAD, EXPAND or
                // setCurrentPlaylist left in the static field; with none, it ends with
                // ERROR_EXPANDING and no id.
                Playlist templatePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (templatePlaylist != null)
                {
                    playlistId = templatePlaylist.id;

                    // Each of these extras is the id of a string-array resource, and 0 when
                    // absent.
                    final int filesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesXmlRes = intent.getIntExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME");
                    // A save is requested only when the flag is set and the filename isn't empty;
                    // a missing filename still passes this test, and savePlaylist then turns it
                    // into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, templatePlaylist.id);
                    }
                    else
                    {
                        if (templatePlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander takes the template's id and title, and its author,
                                // description and image URL are copied over before expand builds
                                // the new playlist from the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);

                                if (playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesXmlRes);
                                    String[] titles = resources.getStringArray(titlesXmlRes);
                                    String[] desc = resources.getStringArray(descXmlRes);
                                    String[] trackTypeNames = resources.getStringArray(typesXmlRes);

                                    playlistExpander.title = templatePlaylist.title;
                                    playlistExpander.author = templatePlaylist.author;
                                    playlistExpander.description = templatePlaylist.description;
                                    playlistExpander.imageUrl = templatePlaylist.imageUrl;
                                    newPlaylist = playlistExpander.expand(files, titles, desc, trackTypeNames).build();
                                }
                            }
                        }
                    }

                    // A CANCEL received during expansion makes the expander report cancelled, and
                    // the built result is then dropped.
                    if ((playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistLoadStatus.EXPANDED);

                            if (newPlaylist != null)
                            {
                                // Broadcast a message to the main thread that the playlist is ready
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the template, so a later SAVE writes the expanded
                                // playlist.
                                currentPlaylist = newPlaylist;

                                loadedIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast(loadedIntent);
                            }
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, with its own broadcast for the save.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else
            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes the static current playlist; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when no playlist is held.
                setStatus(PlaylistLoadStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else
            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL flags the loader and
     * expander while an earlier intent is still being handled instead of waiting its turn;
     * stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
