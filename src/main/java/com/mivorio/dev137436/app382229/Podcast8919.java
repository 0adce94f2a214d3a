/*
 * Drives a podcast episode list screen: it binds to an audio playback service and an audio cache
 * service, gets its playlist from a playlist manager service, and shows the episodes in a
 * RecyclerView through PlaylistAdapter. The playlist field is the shared state. Manager broadcasts
 * replace it, service connections align it with the service's copy, and clicks and context-menu
 * actions read it to start playback, downloads, ringtone setting, sharing or a track-info lookup.
 * Service bindings and the four broadcast receivers are set up in onStart and torn down in onStop,
 * so updates arrive only while the screen is started. CacheSyncTask runs in the background each
 * time a service connects or the cache file loads, and brings the cache entries in line with
 * storage and player state.
 */
package com.mivorio.dev137436.app382229;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast8919 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, StatusCallbacks.StatusListener, StatusCallbacks.ErrorListener {
    /**
     * Static, so every instance of this screen shares it. While true, onItemContextMenu may offer
     * the download and download-and-play entries for a downloadable remote item.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached in the
     * "material" style.
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();
    /**
     * Set from the binder in audioConnection.onServiceConnected, and cleared in onDestroy. Every
     * use checks it for null first, because binding is asynchronous and the reference is missing
     * until the connection callback runs.
     */
    private AudioService audioService;
    /**
     * audioBound is true between onServiceConnected and onStop or a disconnect. audioBinding is
     * true from the moment a bind is requested. bindAudioService binds only when both are false,
     * which stops a second bindService call while one is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Set when the cache service connects. Most menu and playback paths fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCache;
    /**
     * The five trackInfo strings feed dialog 2. They are filled by showTrackInfo or by the
     * metadata callback, read in onPrepareDialog, and saved and restored across recreation under
     * the TrackInfo* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. onCreate builds it directly for a non-expandable playlist,
     * PlaylistManagerReceiver replaces it when a load or expand finishes, and onServiceConnected
     * swaps in the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheStore cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last toolbar primary colour reported by onToolbarSwatchReady; a report of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * Text last shown in track_title. It is saved under "StatusText" so that onCreate can show it
     * again after recreation.
     */
    private String statusText;
    /**
     * -1 means not chosen yet; onCreate replaces it with TrackNames.getDefaultIndex. The share
     * paths use it as a fallback name when no track text can be built.
     */
    int trackNameIndex = -1;
    /**
     * Remembers a ringtone request while permission dialogs or the system settings screen are
     * open. The action is a request code 1, 2 or 3 and the index is the list row. -1 in either
     * field means nothing is pending. Both are reset after the action runs or is refused.
     */
    private int pendingPermissionAction = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    /**
     * A single toast shared by setPlayOrder and setRepeatMode. It is created lazily with empty
     * text, and its text is replaced before each show, so quick repeated mode changes reuse the
     * same toast.
     */
    private Toast toast = null;
    private int pendingFlagsA = -536870913;
    private int pendingFlagsB = -536870913;
    /**
     * Same guard pattern as audioBound and audioBinding, applied to the cache service binding made
     * in onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each of these switches gates a context-menu action group in onContextItemSelected: ringtone
     * 1, notification 2, alarm 3 and share 4. shareMenuVisible decides whether onCreateOptionsMenu
     * keeps the share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Flipped by blinkTimer on every tick so that time_current alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the error paths of the info lookup use it so that dialog calls run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int screenRotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be this app's ServiceBinder; serviceRef.get() can yield
            // null, and the block below runs only when the service is set.
            Podcast8919.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast8919.this.audioBound = true;
            // Only acts when this screen already has a playlist. If the service holds no list or
            // an empty one, it gets ours. If the service holds the same list, we adopt the
            // service's instance so that current index and state follow playback. If the service
            // plays a different list, it is left untouched.
            if (Podcast8919.this.playlist != null && Podcast8919.this.audioService != null) {
                Playlist playlist = Podcast8919.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Podcast8919.this.audioService.setPlaylist(Podcast8919.this.playlist);
                    Podcast8919.this.audioService.playerType = 2;
                    Podcast8919.this.audioService.setUseCache(true);
                } else if (Podcast8919.this.playlist.isSameAs(playlist)) {
                    // Adopting the service's object means later index changes made by the service
                    // are seen directly by this screen and the adapter.
                    Podcast8919.this.playlist = playlist;
                    Podcast8919.this.audioService.playerType = 2;
                    Podcast8919.this.audioService.setUseCache(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast8919.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A new sync run now that the service state is known, so that PLAYING, STREAMING
                // or PAUSED marks in the cache match the player.
                Podcast8919.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast8919.this.cacheSyncTask != null) {
                    Podcast8919.this.cacheSyncTask.execute(new Void[0]);
                }
                // pendingAutoStart plays row 0 once and is then cleared, so a later reconnect does
                // not restart playback.
                if (Podcast8919.this.pendingAutoStart) {
                    Podcast8919.this.playTrack(0);
                    Podcast8919.this.pendingAutoStart = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, so goto_current_track reflects the newly
            // connected service.
            Podcast8919.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops here; audioBinding stays as it was, so bindAudioService
            // does not bind again until onStop resets both flags.
            Podcast8919.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast8919.this.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast8919.this.cacheBound = true;
            // Selects this screen's cache file. The LOADED broadcast handler in
            // AudioCacheServiceReceiver compares against the same file name, so the two strings
            // must stay equal.
            Podcast8919.this.audioCache.switchCache("Podcast8919_cache.dat");
            // Cache use is switched on for the service only when it is already playing this very
            // list, so playback of another screen's list is unaffected.
            if (Podcast8919.this.audioService != null && Podcast8919.this.playlist != null && Podcast8919.this.playlist.isSameAs(Podcast8919.this.audioService.getPlaylist())) {
                Podcast8919.this.audioService.setUseCache(true);
            }
            // Gives the adapter the cache so rows can show download state. setCache(null) in
            // onServiceDisconnected and onStop undoes this.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast8919.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(Podcast8919.this.audioCache);
            }
            // Runs a sync as soon as the cache is reachable, whether or not the audio service is
            // bound. Without the service, CacheSyncTask only checks downloaded files.
            Podcast8919.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast8919.this.cacheSyncTask != null) {
                Podcast8919.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheSnapshot is dropped and the adapter detached so that no row reads a cache that
            // is no longer connected.
            Podcast8919.this.cacheBound = false;
            Podcast8919.this.cacheSnapshot = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast8919.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache((CacheStore) null);
            }
        }
    };
    /**
     * Toggles time_current between VISIBLE and INVISIBLE on each tick. The flag is flipped
     * after it is applied, so the view blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast8919.this.timeCurrentView != null) {
                if (Podcast8919.this.titleBlinkVisible) {
                    Podcast8919.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast8919.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Podcast8919.this.titleBlinkVisible = !Podcast8919.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once. It reposts itself after 1000 ms through
     * seekBar.postDelayed only while the service reports isPlaying, so the loop stops by itself on
     * pause or stop, or once seekBar becomes null in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast8919.this.audioService != null && Podcast8919.this.seekBar != null) {
                int position = Podcast8919.this.audioService.getPosition();
                // A position of -1 means the service has no position. The bar still receives -1,
                // which ProgressBar clamps to its minimum, and the label shows "0:00" instead of
                // formatting -1.
                if (position != -1) {
                    Podcast8919.this.seekBar.setProgress(position);
                    // time_current is looked up lazily and cached, because the field may still be
                    // null when the first tick arrives.
                    if (Podcast8919.this.timeCurrentView == null) {
                        Podcast8919.this.timeCurrentView = (TextView) Podcast8919.this.findViewById(R.id.time_current);
                    }
                    if (Podcast8919.this.timeCurrentView != null) {
                        Podcast8919.this.timeCurrentView.setText(TimeFormat.formatMillis(position));
                    }
                } else {
                    Podcast8919.this.seekBar.setProgress(position);
                    if (Podcast8919.this.timeCurrentView == null) {
                        Podcast8919.this.timeCurrentView = (TextView) Podcast8919.this.findViewById(R.id.time_current);
                    }
                    if (Podcast8919.this.timeCurrentView != null) {
                        Podcast8919.this.timeCurrentView.setText("0:00");
                    }
                }
                if (Podcast8919.this.audioService.isPlaying()) {
                    Podcast8919.this.seekBar.postDelayed(Podcast8919.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private String getActivityText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String pubDate = audioItem.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or date
                // is non-empty. Its parts are joined with ", " in the fixed order album, artist,
                // date.
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasDate) {
                            // DateParser.parse must return a non-null date for any non-empty date
                            // string, or getTime() throws here.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // title is never empty here, because only a non-empty title reaches this branch, so
                // a space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Returns a formatted resource, so the result holds the resource's own words even when
        // text is "".
        return getString(R.string.listening_to, text);
    }

    /**
     * Registered in onStart for the audio service's broadcasts. Every broadcast is dropped unless
     * the service is playing this screen's list, so another screen's playback never moves this
     * seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast8919.this.isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws every row so that play and pause marks follow the service.
            if ("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app382229.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast8919.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // The broadcast carries the position in its SEEK_POSITION extra, defaulting to 0. It
            // drives the seek bar and the elapsed time, the same way progressUpdater does.
            if ("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast8919.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.SEEK_POSITION", 0);
                    Podcast8919.this.seekBar.setProgress(position);
                    if (Podcast8919.this.timeCurrentView == null) {
                        Podcast8919.this.timeCurrentView = (TextView) Podcast8919.this.findViewById(R.id.time_current);
                    }
                    if (Podcast8919.this.timeCurrentView != null) {
                        Podcast8919.this.timeCurrentView.setText(TimeFormat.formatMillis(position));
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Service errors are written into track_title through setStatusText, so they survive
            // recreation through StatusText.
            if ("com.mivorio.dev137436.app382229.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast8919.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * First step of the ringtone flow, once write-settings access is settled. It records the
     * pending request. When storage permission is missing, it either shows a rationale dialog or
     * asks the system directly, and the answer comes back to onRequestPermissionsResult with the
     * same request code.
     */
    private void ensureStoragePermission(int requestCode, int contextMenuIndex) {
        this.pendingPermissionAction = requestCode;
        this.pendingTrackIndex = contextMenuIndex;
        // When the permission is already granted, the action runs at once and the pending state is
        // cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog is shown when the system reports that the user refused
                // before.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any answer other than positive drops the pending action.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast8919.this.pendingPermissionAction = -1;
                                Podcast8919.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionAction still holds the requestCode passed to
                                // this method, so the system answer comes back under the same
                                // code.
                                ActivityCompat.requestPermissions(Podcast8919.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast8919.this.pendingPermissionAction);
                                return;
                            default:
                                Podcast8919.this.pendingPermissionAction = -1;
                                Podcast8919.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast8919.this.pendingPermissionAction = -1;
                        Podcast8919.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3
        // to 4 (alarm sound). onRequestPermissionsResult uses the same mapping, and
        // ringtoneTypeName accepts only these three types.
        switch (requestCode) {
            case 1:
                setAsRingtone(this.pendingTrackIndex, 1);
                break;
            case 2:
                setAsRingtone(this.pendingTrackIndex, 2);
                break;
            case 3:
                setAsRingtone(this.pendingTrackIndex, 4);
                break;
        }
        this.pendingPermissionAction = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
     * playlist from resources instead. Callers pass 86400000 ms (24 hours) or 0 as the max age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.LOAD", null, this, Podcast8919_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Podcast8919_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Vertical scroll offset of dialog 2's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog puts it back once layout has finished.
     */
    int trackInfoScrollY;

    /**
     * trackInfoShoutcast holds the multi-line stream statistics. pendingTrackItem is the item
     * whose info is being fetched; it is saved as a parcelable so onCreate knows a lookup was in
     * progress. trackInfoTask is the running lookup, cancelled from the progress dialog or in
     * onDestroy.
     */
    String trackInfoShoutcast;
    AudioItem pendingTrackItem;
    BackgroundTask trackInfoTask;
    /**
     * Receives the result of a track-info lookup and shows dialog 2. The body is posted to
     * uiHandler, so callers on any thread can use it.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once, so onSaveInstanceState stops saving the item as a lookup in progress.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3), rather than a dismiss, discards the progress dialog so that
                    // the next showDialog(3) runs onPrepareDialog and starts a new lookup.
                    Podcast8919.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with ShoutcastInfo.empty(), so only that exact object
                    // counts as having no stream data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title from the stream goes below the item title,
                            // after a blank line made from two line separators.
                            Podcast8919.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Podcast8919.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status (non-zero means online),
                        // current and unique listeners, peak listeners, max listeners, and
                        // bitrate, each formatted by its string resource.
                        Podcast8919.this.trackInfoShoutcast = (info.status != 0 ? Podcast8919.this.getString(R.string.metadata_status_online) : Podcast8919.this.getString(R.string.metadata_status_offline)) + lineSeparator + Podcast8919.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Podcast8919.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Podcast8919.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Podcast8919.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Podcast8919.this.trackInfoTitle = item.title;
                        Podcast8919.this.trackInfoShoutcast = "";
                    }
                    // Stream items have no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    Podcast8919.this.trackInfoArtist = "";
                    Podcast8919.this.trackInfoAlbum = "";
                    Podcast8919.this.trackInfoYear = "";
                    Podcast8919.this.trackInfoDescription = item.description;
                    Podcast8919.this.trackInfoScrollY = 0;
                    Podcast8919.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use through onCreateDialog, and
                    // calls onPrepareDialog every time it is shown, which copies in the fields set
                    // above.
                    Podcast8919.this.showDialog(2);
                    Podcast8919.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Applies the order to the playlist and the service's playlist, then stores it as setRepeatMode does. */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
        }
        if (this.audioService != null && this.audioService.getPlaylist() != null) {
            this.audioService.getPlaylist().playOrder = playOrder;
        }
        // Stored by enum name under PLAYLIST_MODE in the shared preferences file that
        // setRepeatMode also uses. commit() writes synchronously before returning.
        getSharedPreferences("com.mivorio.dev137436.app382229.SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
        // Options-menu callers pass null, so only the on-screen shuffle toggle shows a toast.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Updates the service first and then the local list. The mode is stored by enum name under
     * REPEAT_MODE, and the toast logic matches setPlayOrder. The service is told even when this
     * screen's list is not the one playing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app382229.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to onCancelListener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // True when the cached file for this URI exists on storage.
    private boolean isCachedFileAvailable(String uri) {
        // getText(uri) yields the cache's path for the file. The check touches storage through
        // File.exists, so it is called from CacheSyncTask's background thread. No cache, a null
        // uri or an empty uri all give false.
        return this.audioCache != null && uri != null && uri.length() > 0 && new File(this.audioCache.getText(uri)).exists();
    }

    /**
     * True while dialog 2 is open. The dialog's OK and cancel clear it. It is saved, and onCreate
     * then loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the live stream whose last info lookup failed with code -1 or -3. It is volatile
     * because the lookup callbacks write it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Used when the app cannot write system settings. After a positive answer it opens the system
     * screen for this app with request code 50, and onActivityResult then moves on to
     * ensureStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, final int contextMenuIndex) {
        this.pendingPermissionAction = requestCode;
        this.pendingTrackIndex = contextMenuIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast8919.this.pendingPermissionAction = -1;
                        Podcast8919.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI must name this app's own id, so that the settings screen
                        // opens on its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app382229"));
                        Podcast8919.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast8919.this.pendingPermissionAction = -1;
                        Podcast8919.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast8919.this.pendingPermissionAction = -1;
                Podcast8919.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void attachToAudioService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // When the service already holds this screen's exact playlist object, no index
                // matching is needed, and only the state is copied below.
                if (!current.isSameObject((Object) this.playlist)) {
                    // A service playing an unrelated list keeps it; the new list is not handed
                    // over.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when its item equals the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by equality and then by uri. Example: the service plays "b.mp3" but
                    // its list's index is -1, and the new list holds "b.mp3" at row 2, so row 2
                    // becomes current. When nothing matches, the index is -1 and the new list's
                    // current index is left as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state into the new list so that row marks and the context menu
                // read the right state.
                newPlaylist.state = this.audioService.getState();
            }
            // When the service holds no list at all, the new list is handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is cached in statusText before the view lookup, so it is kept even when track_title
     * is not in the layout yet.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Starts playback of a row. It moves the local current index, reads the item from the
     * adapter's playlist, hands the list to the service, and starts the service's play action for
     * that index. A resume position stored in the cache for the uri goes along as SEEK_TO when it
     * is 0 or more. With no item or no service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
            if (this.audioCache != null) {
                int seekTo = this.audioCache.getInt(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropping the cached view makes the next setStatusText look up track_title again.
            this.trackTitleView = null;
            // Binding with the same play intent connects this screen when playback starts before
            // the first bind completed.
            if (!this.audioBound) {
                this.audioBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the row has an item, and that the item is not
     * a live stream, then asks SetRingtoneService to install it. Type 1 is refused on devices
     * without telephony. Each refusal shows a long toast naming the sound type through
     * ringtoneTypeName.
     */
    private void setAsRingtone(int contextMenuIndex, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = this.playlist;
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(contextMenuIndex)) {
                audioItem = playlist.getItem(contextMenuIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                // If there is no telephony service, telephonyManager is null and noPhone stays
                // false.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                // Without telephony only the ringtone type is refused; notification and alarm
                // sounds are still allowed.
                boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                if (noPhone && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The asset folder goes along with the item so that the service can find an asset
                // relative to the playlist's folder.
                intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app382229.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps the ringtone type codes used by setAsRingtone to display names. Every caller passes 1,
     * 2 or 4, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the app's resource arrays through the manager service, which
     * saves the result to the JSON file because SAVE_AFTER_EXPANDING is true. The empty playlist
     * settings travel through the static setCurrentPlaylist, and only resource ids and the file
     * name go in the intent. The refresh spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast8919_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast8919/podcast_playlist_382229_137436_8919";
        playlistExpander.sortMode = Playlist.SortMode.MANUAL;
        // Carries the current shuffle setting over to the rebuilt list; repeat is always reset to
        // OFF.
        playlistExpander.playOrder = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.mivorio.dev137436.app382229.Podcast8919_Episode";
        Podcast8919_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast8919_track_files);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast8919_track_titles);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast8919_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast8919_track_types);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Podcast8919_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it. The cache
     * is passed only while bound. The list then scrolls back to the row saved by savePlaybackState
     * under "listIndex", 0 by default.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCache));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCache != null) {
                        adapter.setCache(this.audioCache);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // pendingAutoStart plays row 0 when the service is stopped, or paused on another list.
            // The flag is cleared in every case, so a later refresh never starts playback.
            if (this.pendingAutoStart && this.playlist != null && this.audioService != null) {
                boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                this.pendingAutoStart = false;
            }
        }
    }

    /** The order of the shown playlist, else of the service's, else SEQUENTIAL. */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.playOrder;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the list's state name and its current index in this
     * activity's private preferences. It runs in onPause and before a refresh, so refreshAdapter
     * can restore the position. An empty or not yet laid out list reports -1, which is stored as
     * 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int p = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == -1) {
                p = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", p);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service is playing a
     * list that isSameAs considers this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * API 23 and later need the runtime Settings.System.canWrite check. Earlier versions have no
     * such check, so they report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * refreshMenuItem exists only while the options menu keeps the refresh item. refreshSpinning
     * records a spinner request that arrived before the menu existed, and onCreateOptionsMenu
     * replays it. refreshNeeded decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * With the menu item present, its action view becomes the refresh_progress layout at once.
     * Otherwise the request is remembered in refreshSpinning.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Restores the plain refresh icon, and also drops any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * True when the resource arrays describe a list that must be expanded and saved as JSON. It
     * selects loading rather than building in onCreate, saving in onStop and reloading in
     * onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.action.SAVE", null, this, Podcast8919_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Podcast8919_playlist.json");
        // The playlist is handed over through the manager's static setter, and only the file name
        // goes in the intent.
        Podcast8919_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service only when neither bound nor binding. audioBinding stays true
     * until onStop, so repeated calls are harmless.
     */
    private void bindAudioService() {
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            // BIND_AUTO_CREATE starts the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app382229.audio.action.START", null, this, AudioService.class);
            // The same player type 2 that this screen assigns to audioService.playerType
            // everywhere.
            intent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Registered in onStart for cache service broadcasts. DOWNLOADED and ALREADY_IN_CACHE go to
     * the autoplay code at the end. DELETED shows a toast only for uris in this list, LOADED of
     * this screen's cache file starts a sync, and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast8919.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // Everything except DOWNLOADED and ALREADY_IN_CACHE is handled inside this block and
            // returns. Those two actions skip the block and reach the autoplay code after it.
            if (!"com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev137436.app382229.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast8919.this.playlist != null && Podcast8919.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast8919.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FILENAME");
                    // LOADED broadcasts for other cache files are ignored; the name must match the
                    // one passed to switchCache.
                    if (fileName != null && fileName.equals("Podcast8919_cache.dat")) {
                        Podcast8919.this.cacheSyncTask = new CacheSyncTask();
                        if (Podcast8919.this.cacheSyncTask != null) {
                            Podcast8919.this.cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = Podcast8919.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.CANCELLED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast8919.this, errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
            // Autoplays after a download only when the uri belongs to this list and the AUTOPLAY
            // extra is true. Example: "download and play" on row 3 later brings DOWNLOADED for row
            // 3's uri with AUTOPLAY true, so PLAY is sent with TRACK_INDEX 3, and the bind makes
            // sure this screen is connected.
            String uri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
            if (uri == null || uri.length() <= 0) {
                return;
            }
            int trackIndex = Podcast8919.this.playlist != null ? Podcast8919.this.playlist.indexOfUri(uri) : -1;
            if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false)) {
                if (Podcast8919.this.audioService != null) {
                    Podcast8919.this.audioService.setPlaylist(Podcast8919.this.playlist);
                    Podcast8919.this.audioService.playerType = 2;
                    Podcast8919.this.audioService.setUseCache(true);
                }
                Intent playIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PLAY", null, Podcast8919.this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                Podcast8919.this.startService(playIntent);
                Podcast8919.this.bindAudioService();
            }
        }
    }

    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            Intent intent = new Intent(this, Podcast8919_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listIndex);
            Podcast8919_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int listIndex) {
        boolean isCurrentTrack = true;
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCache != null) {
                // The first branch covers downloadable remote items that the cache does not report
                // as stale. All other rows use the second branch, which is based on the list's
                // stored state.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCache.isStale(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the file is already queued, downloading,
                        // downloaded or playing. Example: a STREAMING item passes this check, but
                        // the streaming test just below drops "download and play", so only
                        // "download" is added.
                        boolean canDownload = this.audioCache != null && (status = this.audioCache.getType(item.uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCache.getType(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the file is actually downloading.
                    if (this.audioCache != null && this.audioCache.getType(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCache != null && (streamStatus = this.audioCache.getType(item.uri)) != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        contextMenu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack is true only when the service is playing this list and this row
                    // is its current track.
                    if (this.audioService == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrent(listIndex)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind apply to the current track. Rewind needs a position above 0.
                    // For any other row, rewind appears when the cache holds a saved resume
                    // position above 0 for its uri.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getInt(item.uri) > 0) {
                        contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrent(listIndex)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the state stored in the playlist, not the live service, so
                    // it follows the last state copied into the list.
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered for every row except the current one while it is playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, listIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in any state except Stopped, including Preparing and
                        // Paused.
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getInt(item.uri) > 0) {
                        contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered for items that the cache reports as stale.
                    if (item != null && this.audioCache.isStale(item.uri)) {
                        contextMenu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is still pending, the flow moves on to the
     * storage-permission step; if not, the pending request is dropped. Every code then reaches the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionAction == -1 || this.pendingTrackIndex == -1)) {
                    ensureStoragePermission(this.pendingPermissionAction, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionAction = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this list to the service and plays its current
     * index, or 0 when there is no list. Pause and stop go straight to the service. Previous and
     * next go through the service only when it plays this list; otherwise they move the local
     * list's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // When the list has no current track, getCurrentIndex may pass -1 as
                    // TRACK_INDEX, and the service decides what that means.
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads the shown list first, so the toggle flips that list's
                // order, and setPlayOrder mirrors it to the service's list.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id != R.id.indicator_repeat) {
            } else {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: OFF becomes
                // ONE_TRACK and shows repeating_current_song. Without a playlist the cycle starts
                // from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu stores the row index as the item id; -1 means an entry that did not
        // come from that menu, and those go to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 start the ringtone flow only when their switch allows it. When system
            // settings can already be written, the flow goes straight to the storage-permission
            // step; otherwise the settings screen comes first. Codes 1, 2 and 3 later become types
            // 1, 2 and 4.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares the row's text from getActivityText as plain text through ACTION_SEND.
                // When that text is empty, the listening_to text built from trackNameIndex is used
                // instead.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String activityText = getActivityText(audioItem);
                            if (activityText.length() == 0) {
                                activityText = getString(R.string.listening_to, TrackNames.getName(this, this.trackNameIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", activityText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the row's item and opens the progress dialog. Its onPrepareDialog starts
            // the lookup that ends in dialog 2.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Cases 11 and 12 differ only in the last downloadFile argument and the AUTOPLAY
            // extra, which is true for download-and-play. With no bound cache, a DOWNLOAD intent
            // starts the cache service, and its DOWNLOADED broadcast carries the flag back to
            // AudioCacheServiceReceiver.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCache != null) {
                            this.audioCache.downloadFile(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCache != null) {
                            this.audioCache.downloadFile(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCache != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack. The service chooses streaming or the
            // cached file, because playTrack turns cache use on.
            case 14:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, and stop below, act only when this row is the current track of the list
                // the service is playing, so a stale menu cannot pause another screen's playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the playing track, rewind seeks the service to 0 and also clears its saved
            // position. For any other row, only the saved position in the cache is reset to 0, and
            // with no cache nothing changes. The list is redrawn only after a change.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        this.audioService.seekTo(0);
                        if (this.audioCache != null) {
                            this.audioCache.putInt(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCache != null) {
                        this.audioCache.putInt(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache, or with a DELETE intent to the cache service. Both
            // routes lead to the DELETED broadcast, which shows a toast for rows of this list.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCache != null) {
                            this.audioCache.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its switch or a null check
        // skipped the action.
        return true;
    }

    /**
     * Sets up the list, restores saved state, and picks where the playlist comes from. If the
     * manager is already loading, this screen waits for its broadcast. Otherwise an expandable
     * list is loaded from JSON, and a non-expandable one is built from resource arrays and shown
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast8919_activity_title);
        // Views are looked up right after super.onCreate, so the layout from setContentView() must
        // be in place by then.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.trackNameIndex == -1) {
            this.trackNameIndex = TrackNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup was in progress or dialog 2 was open when the state
            // was saved.
            restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A fresh screen never plays on its own; only code that sets this flag to true can start
        // row 0 automatically.
        this.pendingAutoStart = false;
        if (!Podcast8919_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8919_track_types, R.array.Podcast8919_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // While restoring track info the load uses max age 0; otherwise a file up to
                // 86400000 ms (24 hours) old is accepted.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast8919/podcast_playlist_382229_137436_8919";
                // fromResources fills the expander from the files, titles, descriptions and types
                // arrays, which must line up index by index.
                Playlist.PlaylistExpander configuredExpander = playlistExpander.fromResources(this, R.array.Podcast8919_track_files, R.array.Podcast8919_track_titles, R.array.Podcast8919_track_descriptions, R.array.Podcast8919_track_types);
                configuredExpander.sortMode = Playlist.SortMode.MANUAL;
                configuredExpander.playOrder = getShuffleMode();
                configuredExpander.repeatMode = Playlist.RepeatMode.OFF;
                configuredExpander.activityClassName = "com.mivorio.dev137436.app382229.Podcast8919_Episode";
                this.playlist = configuredExpander.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, for example after recreation during a load. Expandability
            // is recomputed only on a first launch, since a restored Bundle already holds it, and
            // the spinner comes back if the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast8919_track_types, R.array.Podcast8919_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast8919_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window service gives the display; its rotation is kept in screenRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 inflates audio_track_info once and keeps the view in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads. Both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog that onPrepareDialog uses to
     * start the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast8919.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast8919.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds and prepares it again. With no lookup running, the
                // dialog is just dismissed as usual.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast8919.this.trackInfoTask != null) {
                            Podcast8919.this.trackInfoTask.cancel(true);
                            Podcast8919.this.trackInfoTask = null;
                            Podcast8919.this.pendingTrackItem = null;
                            Podcast8919.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * The share item stays as an always-shown action only when shareMenuVisible. The refresh item
     * stays only when refreshNeeded, and a spinner requested before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getActivityText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, this.trackNameIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so that refreshAdapter can
                // restore it when the rebuilt list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Applies the same test as onPrepareOptionsMenu, since the menu can be stale by
                // the time it is tapped.
                if (this.playlist != null && this.audioService != null) {
                    boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (playingThisList && currentIndex != -1) {
                        intent = new Intent(this, Podcast8919_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast8919_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, and resets the flag that
        // onRetainCustomNonConfigurationInstance sets.
        savePlaybackState();
        this.configurationChanging = false;
    }

    /**
     * Dialog 2 fills each section and hides any whose text is empty. Dialog 3 starts
     * the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while dialog 2 is meant to be shown and its view exists. An empty title
            // shows track_has_no_title rather than hiding. Each other section switches heading,
            // divider and text together.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHead = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // This return ends the method. A section added later must go before the
                        // description block, or it will be skipped whenever the description is
                        // empty.
                        return;
                    }
                    return;
                }
                if (descriptionHead != null) {
                    descriptionHead.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so that the saved offset is applied after the new description
                        // text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast8919.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Chooses how to look up info for the pending item. A live stream gets a Shoutcast
            // fetch, unless its uri failed last time. An asset file gets MetadataLoader on its
            // file descriptor. Anything else gets RemoteInfoTask on its uri. With no pending item,
            // a toast is shown and the progress dialog is removed.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoFetcher trackInfoFetcher = new TrackInfoFetcher(new TrackInfoFetcher.PlaylistCallback() {
                            @Override
                            public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                // A successful fetch clears the failure memory, so a later request
                                // for any stream fetches again.
                                Podcast8919.this.lastBadHtml = null;
                                Podcast8919.this.showTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                Podcast8919.this.trackInfoTask = null;
                                Podcast8919.this.pendingTrackItem = null;
                                // Only codes -1 and -3 keep the url as lastBadHtml; every other code is ignored.
                                switch (code) {
                                    case -1:
                                    case -3:
                                        Podcast8919.this.lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                                Podcast8919.this.showTrackInfo(audioItem, null);
                            }
                        });
                        this.trackInfoTask = trackInfoFetcher;
                        trackInfoFetcher.execute(new String[]{audioItem.uri});
                    } else {
                        // The uri failed last time, so the dialog opens with empty stream data and
                        // no network request is made.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    MetadataCallback metadataCallback = new MetadataCallback() {
                        @Override
                        public final void onMetadataReady(TrackMetadata trackmetadata) {
                            // Dismisses the progress dialog, clears the lookup state, and fills
                            // the dialog fields. With null metadata, artist, album and year are
                            // empty, so their sections hide.
                            Podcast8919.this.removeDialog(3);
                            Podcast8919.this.trackInfoTask = null;
                            Podcast8919.this.pendingTrackItem = null;
                            Podcast8919.this.lastBadHtml = null;
                            Podcast8919.this.trackInfoTitle = audioItem.title;
                            if (trackmetadata != null) {
                                Podcast8919.this.trackInfoArtist = trackmetadata.artist;
                                Podcast8919.this.trackInfoAlbum = trackmetadata.album;
                                Podcast8919.this.trackInfoYear = trackmetadata.year;
                            } else {
                                Podcast8919.this.trackInfoArtist = "";
                                Podcast8919.this.trackInfoAlbum = "";
                                Podcast8919.this.trackInfoYear = "";
                            }
                            Podcast8919.this.trackInfoShoutcast = "";
                            Podcast8919.this.trackInfoDescription = audioItem.description;
                            Podcast8919.this.trackInfoScrollY = 0;
                            Podcast8919.this.showingTrackInfo = true;
                            Podcast8919.this.showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
                        this.trackInfoTask = metadataLoader;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = this.playlist.assetFolder;
                            // Joins folder and name with "/" only when a folder is set. Example:
                            // folder "podcast" and uri "ep1.mp3" give "podcast/ep1.mp3"; with a
                            // null or empty folder, the path is just "ep1.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, for example when it is stored compressed; the catch
                            // below handles it.
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // When the asset cannot be opened, the dialog still appears, with
                            // title and description only.
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast8919.this.showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast8919.this.removeDialog(3);
                        Toast.makeText(Podcast8919.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this list and the list has a
        // current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                gotoItem.setVisible(playingThisList && currentIndex != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are those passed by ensureStoragePermission and map to types 1,
        // 2 and 4. An empty grantResults, as for an interrupted request, counts as refused. Other
        // codes go to the base class.
        switch (requestCode) {
            case 1:
                // The pending state is cleared afterwards whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionAction = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's last status decides what happens. EXPANDED expands
        // again, SAVED reloads with the 24-hour max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistLoadStatus status = Podcast8919_PlaylistManager.getStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress; onPause clears it.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so onCreate's getParcelable returns null
        // when no lookup was running.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is not written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // These keys must match the getString, getBoolean and getInt keys in onCreate, including
        // "LastBad7Html" above.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on every start, so a change made on the preferences
        // screen takes effect when returning.
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        // Same guard as bindAudioService; onStop resets both flags after unbinding.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            bindService(new Intent("com.mivorio.dev137436.app382229.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so registrations stay one per start.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR");
            // An intent with no categories still matches this filter, since only categories
            // present on the intent must appear in the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev137436.app382229.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev137436.app382229.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the list to its JSON file on stop, unless the manager is already saving.
        if (this.playlistExpandable && !Podcast8919_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The running sync is cancelled; its loop checks isCancelled on every row, and
        // onPostExecute skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        // The adapter drops the cache before the cache service is unbound, so no row reads it
        // while disconnected.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheStore) null);
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no colour was found; the previous colour is kept.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which supplies the recycler, track_title, time_current and
        // contentAdLayout views used here.
        setContentView(R.layout.audio_main);
    }

    /**
     * configurationChanging is set in onRetainCustomNonConfigurationInstance and cleared in
     * onPause. trackInfoView is dialog 2's content, inflated in onCreateDialog.
     */
    private boolean configurationChanging;
    private View trackInfoView;

    /**
     * Registered in onStart for the playlist manager's broadcasts. LOADED and EXPANDED adopt the
     * manager's current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR
     * of type ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the service switches to the new
                // instance only when it held no list or the list this screen showed until now.
                boolean switchService = Podcast8919.this.audioService != null && (Podcast8919.this.audioService.getPlaylist() == null || Podcast8919.this.audioService.getPlaylist().isSameAs(Podcast8919.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the old list's shuffle setting carries
                // over; repeat is reset to OFF.
                Playlist.PlayOrder shuffleMode = Podcast8919.this.getShuffleMode();
                Playlist currentPlaylist = Podcast8919_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast8919.this.playlist = currentPlaylist;
                    Podcast8919.this.playlist.repeatMode = repeatMode;
                    Podcast8919.this.playlist.playOrder = shuffleMode;
                    Podcast8919.this.attachToAudioService(Podcast8919.this.playlist);
                    Podcast8919.this.refreshAdapter();
                    // A freshly loaded list is written back to the file. The EXPANDED branch skips
                    // this because the expand request already asked the manager to save.
                    Podcast8919.this.savePlaylist();
                    if (switchService) {
                        Podcast8919.this.audioService.setPlaylist(Podcast8919.this.playlist);
                        Podcast8919.this.audioService.playerType = 2;
                    }
                    Podcast8919.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast8919.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchService = Podcast8919.this.audioService != null && (Podcast8919.this.audioService.getPlaylist() == null || Podcast8919.this.audioService.getPlaylist().isSameAs(Podcast8919.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = Podcast8919.this.getShuffleMode();
                Playlist currentPlaylist = Podcast8919_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast8919.this.playlist = currentPlaylist;
                    Podcast8919.this.playlist.repeatMode = repeatMode;
                    Podcast8919.this.playlist.playOrder = shuffleMode;
                    Podcast8919.this.attachToAudioService(Podcast8919.this.playlist);
                    Podcast8919.this.refreshAdapter();
                    if (switchService) {
                        Podcast8919.this.audioService.setPlaylist(Podcast8919.this.playlist);
                        Podcast8919.this.audioService.playerType = 2;
                    }
                    Podcast8919.this.supportInvalidateOptionsMenu();
                }
                Podcast8919.this.hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS")) != null) {
                    // The STATUS extra must name a PlaylistLoadStatus constant, as Enum.valueOf
                    // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING
                    // changes the screen.
                    switch (PlaylistLoadStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast8919.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver fields are null whenever their receiver is unregistered. pendingAutoStart asks for
     * row 0 to play once. cacheSyncTask is the latest sync run, cancelled in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean pendingAutoStart;
    private CacheSyncTask cacheSyncTask;

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reads activity fields directly. For every list item with
         * a cache entry, a downloaded flag is cleared when storage is unavailable or the file is
         * gone. With the service bound, queued items are started when auto-download is allowed,
         * and stale PLAYING or STREAMING marks become STOPPED. Returns whether anything was
         * written.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (Podcast8919.this.playlist != null && Podcast8919.this.audioCache != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean autoDownload = NetworkPolicy.isAutoDownloadAllowed();
                if (Podcast8919.this.audioService != null) {
                    boolean playingThisList = Podcast8919.this.playlist.isSameAs(Podcast8919.this.audioService.getPlaylist());
                    // isCurrent matters only together with playingThisList: the STOPPED reset
                    // already applies when the service plays another list, and the status update
                    // below requires both.
                    AudioItem audioItem = playingThisList ? Podcast8919.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast8919.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast8919.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            if (Podcast8919.this.audioCache.contains(uri)) {
                                CacheItem cacheItem = Podcast8919.this.audioCache.getItem(uri);
                                // Example: an entry marked downloaded while storage is unavailable
                                // is set to not downloaded, even if the file exists, and changed
                                // becomes true.
                                if (cacheItem.downloaded && !(storageAvailable && Podcast8919.this.isCachedFileAvailable(uri))) {
                                    Podcast8919.this.audioCache.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Starting a queued download does not set changed; only the writes
                                // below do.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Podcast8919.this.audioCache.downloadFile(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisList || !isCurrent)) {
                                    Podcast8919.this.audioCache.putItem(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's state wins for its current item. Because this write
                            // happens on every run while playing or paused, a run during playback
                            // always reports a change.
                            if (playingThisList && isCurrent) {
                                if (Podcast8919.this.audioService.isPlaying()) {
                                    if (Podcast8919.this.audioService.isStreaming()) {
                                        Podcast8919.this.audioCache.putItem(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast8919.this.audioCache.putItem(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (Podcast8919.this.audioService.isPaused()) {
                                    Podcast8919.this.audioCache.putItem(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-flag check runs; play marks
                    // are left until a later run with the service bound.
                    int count = Podcast8919.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast8919.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (Podcast8919.this.audioCache.contains(uri) && Podcast8919.this.audioCache.getItem(uri).downloaded
                                    && !(storageAvailable && Podcast8919.this.isCachedFileAvailable(uri))) {
                                Podcast8919.this.audioCache.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            RecyclerView.Adapter adapter;
            if (!isCancelled() && changed && Podcast8919.this.recyclerView != null && (adapter = Podcast8919.this.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
