/*
 * Drives the detail screen for one podcast episode picked from a shared playlist, showing its
 * title, date, description, position and cache status, and starting play, pause, stop, rewind,
 * download, cancel and delete from buttons and menus. onStart picks up the playlist and track,
 * binds AudioService and AudioCacheService, and registers three broadcast receivers. onStop saves
 * the cache file, unbinds both services and unregisters the receivers, so service references are
 * only valid between the bind callbacks and onStop. Playback and download progress arrive as
 * broadcasts and are filtered by comparing their URI or track index with the episode shown.
 * Playback positions are stored per URI in the cache so a track can resume where it was left.
 */
package com.mivorio.dev137436.app382229;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast8919_Episode extends MivorioActivity {
    /**
     * Cached in onCreateOptionsMenu so updateMenuVisibility can show or hide "go to current track"
     * without re-inflating the menu.
     */
    private MenuItem goToCurrentItem;
    private TextView statusText;
    private Playlist playlist;
    /**
     * Only ever false in this class, so onCreateOptionsMenu removes the share item rather than
     * promoting it to the toolbar.
     */
    private boolean shareEnabled = false;
    /**
     * Index of this screen's parent class name inside R.array.activity_000_classes, found by the
     * scan in onCreate; stays -1 when no entry matches.
     */
    int parentIndex = -1;
    /**
     * Playlist index of the episode on screen, or -1 before showTrack has accepted one; saved
     * under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    /**
     * Set when a bind request is sent, before the connection arrives, so onStart cannot bind twice
     * while the first request is still pending; onStop clears it again.
     */
    private boolean serviceStarted;
    /**
     * True only after onServiceConnected receives a non-null service; onStop and
     * onServiceDisconnected clear it.
     */
    private boolean serviceBound;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Starts as STREAM but onStart replaces it with the mode from PodcastPreferences, so the play
     * button follows the user's setting.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioCacheService audioCache;
    /**
     * Set by the cache connection callback; together with cacheBindRequested it keeps onStart from
     * sending a second bind request.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Flipped by every blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed, so it posts to the main thread; used to restore
     * the status line some time after a delete.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    /**
     * Static switch that gates every download, cancel and delete menu entry; nothing in this class
     * sets it to false.
     */
    private static boolean autoDownloadEnabled = true;
    /**
     * Tint for the play and pause icons and control texts until a theme colour or palette swatch
     * replaces it in applyControlColor.
     */
    private int controlColor = 0xDFFFFFFF;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Both listeners are created once and swapped onto the button strip by updatePlaybackControls,
     * so tapping the strip plays or pauses depending on state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the view up lazily and caches it; returns null if the layout has no seek bar, and the
     * cached reference is dropped in onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reads the field after getSeekBar has filled it; the bar's progress is in milliseconds and
     * becomes the SEEK_TO start position, or 0 with no bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Starts the current track in the preferred mode, the same path as context menu item 15.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
            Podcast8919_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is playing this very track, as pausePlayback checks.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_episode_main);
    }

    /**
     * A swatch value of -1 means no palette colour; a title swatch paints the control bar and
     * episode header, and the body swatch goes on to applyControlColor, which falls back to the
     * theme on -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleSwatch, int bodySwatch) {
        if (titleSwatch != -1) {
            toolbarColor = titleSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(bodySwatch);
    }

    /**
     * Picks the control colour, then tints the two icons and five text views. With bodySwatch -1
     * the toolbar_theme attribute is resolved; if it resolves to 0, controlColor keeps its
     * previous value, so the default tint or an earlier swatch survives.
     */
    private void applyControlColor(int bodySwatch) {
        if (bodySwatch == -1) {
            int bodyTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (bodyTheme != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, bodyTheme));
            }
        } else {
            controlColor = bodySwatch;
        }
        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with controlColor.
            b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        t = (TextView) findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        t = (TextView) findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
        t = (TextView) findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
    }

    /**
     * Null and empty URIs never match, which matters because getCurrentFileUri returns "" when no
     * track is shown and "" would otherwise equal "".
     */
    private boolean isCurrentFile(String fromUri) {
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
            return true;
        }
        return false;
    }

    /**
     * Caches the TextView on first use; startBlinking relies on this field, so the blink cannot
     * start until the time has been set once.
     */
    private void setCurrentTime(String t) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(t);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String t) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(t);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Remote episodes for which audioCache.isStale is false get the download and
                // stream choices; all other items, including local ones, get only play, pause and
                // stop.
                if (item != null && item.isRemote() && !audioCache.isStale(getCurrentFileUri())) {
                    // Download and Play (11) and Download (12) appear only when the cache status
                    // is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    if (autoDownloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Download & Play
                        addMenuItem(menu, 12, R.string.audio_context_menu_download); // Download only
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel download
                    }
                    if (isStreamable(getCurrentFileUri())) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream
                    }
                    // isShowingThisService returns true only with a non-null audioService, so the
                    // calls after && always run against a bound service.
                    if (isShowingThisService() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
                    }
                    if (isShowingThisService() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
                    }
                } else {
                    // For non-remote items or items where isStale is true, Play shows unless this
                    // track is the one already playing.
                    if (audioService != null) {
                        if (!isShowingThisService() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isShowingThisService() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isShowingThisService() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here audioService is null, so isShowingThisService is false, the second
                        // operand is never evaluated and Play is always added.
                        if (!isShowingThisService() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Uses the seek bar field directly; Rewind is offered only once the bar has been
                // looked up and sits past position 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever audioCache.isStale reports true for the shown URI,
                // whichever branch ran above.
                if (audioCache.isStale(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips ids already in the menu so the same entry cannot be listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    /**
     * Returns the cache's status for the file, or alt when the cache is unbound or reports NONE.
     * Example: cache says NONE and alt is PLAYING, result PLAYING; cache says DOWNLOADED, result
     * DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus alt) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCache != null) {
            status = audioCache.getType(fileName);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = alt;
        }
        return status;
    }

    /**
     * True only with a bound cache and a status outside STREAMING, DOWNLOADING, DOWNLOADED,
     * PLAYING and PAUSED; e.g. QUEUED gives true, PAUSED gives false, no cache gives false.
     */
    private boolean isStreamable(String fileName) {
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getType(fileName);
            if (status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only with a bound cache and a status outside QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING; e.g. PAUSED or NONE gives true, QUEUED gives false.
     */
    private boolean canDownload(String fileName) {
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getType(fileName);
            if (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use it to show
     * Cancel download.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getType(fileName);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Stream forces STREAM mode whatever the preference is.
            case 14:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                if (isShowingThisService()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop is sent as a STOP action intent to AudioService, and only when the service
                // holds this screen's playlist.
                if (isPlaylistActive()) {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }
                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is non-null. Rewind resets the
                    // service, the stored position of the playlist's current item, and the bar and
                    // time label only when this track is the one loaded.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem cachedItem = playlist.getCurrentItem();
                        if (cachedItem != null) {
                            audioCache.putInt(cachedItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isShowingThisService()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 11: {
                if (audioCache != null) {
                    // The third argument matches the AUTOPLAY extra of the intent fallback: true
                    // here, false for item 12.
                    audioCache.downloadFile(getCurrentFileUri(), false, true);
                } else {
                    // With no bound cache the request goes to AudioCacheService as a DOWNLOAD
                    // action carrying the URI and the autoplay flag.
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", getCurrentFileUri());
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", true);
                    startService(actionIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                if (audioCache != null) {
                    audioCache.downloadFile(getCurrentFileUri(), false, false);
                } else {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", getCurrentFileUri());
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false);
                    startService(actionIntent);
                }
                return true;
            }
            case 13: {
                if (audioCache != null) {
                    // Cancel needs a bound cache; with none the selection is consumed and nothing
                    // is sent.
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", getCurrentFileUri());
                    startService(actionIntent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast8919_activity_title);

        // Add context menus to the button controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the parent activity index
        if (parentIndex == -1) {
            // Scans the single class-name array for this package's Podcast8919 entry; e.g. for the
            // array {"Home", "Podcast8919"} the match is at j = 1, so parentIndex becomes 1, and
            // with no match it stays -1.
            int[] parentClassArrays = new int[1];
            parentClassArrays[0] = R.array.activity_000_classes;
            for (int i = 0; i <= 0; i++) {
                String[] activityClasses = getResources().getStringArray(parentClassArrays[i]);
                String tmpClassName = getPackageName() + ".";
                int j = 0;
                int size = activityClasses.length;
                while (j != size) {
                    String activityClass = activityClasses[j];
                    String fullClassName = tmpClassName + activityClass;
                    if ("com.mivorio.dev137436.app382229.Podcast8919".equals(fullClassName)) {
                        parentIndex = j;
                        break;
                    } else {
                        j = j + 1;
                    }
                }
            }
        }
        // Bundle.getInt returns 0 when "Track" is absent, so a bundle without the key selects the
        // first track.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Falls back to the launch intent's TRACK_INDEX when no saved track was restored.
        if (playlist != null && trackIndex == -1) {
            Intent iIntent = getIntent();
            if (iIntent != null) {
                int track = iIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8919_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch yet, so controls take the theme colour until onToolbarSwatchReady
        // supplies one.
        applyControlColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * True only when the service holds an equivalent playlist and its current index is the one
     * shown. Example: trackIndex 3 with the service on track 2 gives false, so position broadcasts
     * and seeks leave the service alone.
     */
    private boolean isShowingThisService() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (audioService.currentTrackIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The three download items are kept so onPrepareOptionsMenu and updateDownloadMenuItems
        // can toggle them later.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // shareEnabled is false here, so the share item is removed.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(visible && current != -1 && current != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        // Download shows under the same rule as the context menu; Cancel download shows for QUEUED
        // or DOWNLOADING; Delete follows audioCache.isStale.
        if (autoDownloadEnabled && audioCache != null && playlist != null) {
            boolean enqueued = false;
            String fileName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCache.isStale(fileName)) {
                enqueued = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(enqueued && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enqueued && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isStale(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.share: {
                // Builds the share text as "title (subtitle, author, date) uri", leaving out empty
                // parts. Example: no subtitle, author "A" and a parseable date give "T (A,
                // <abbreviated date>) uri". A date DateParser cannot parse adds nothing.
                String title = getTitle().toString();
                String txt = "";
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // txt = episodeTitle (subtitle, author, pubDate) url
                        boolean hasSub = false;
                        boolean hasAuthor = false;
                        boolean hasPub = false;

                        title = ai.title;
                        txt = title;

                        String subtitle = ai.subtitle;
                        String author = ai.author;
                        String pubDate = ai.pubDate;

                        if (subtitle != null && subtitle.length() > 0) {
                            hasSub = true;
                        }
                        if (author != null && author.length() > 0) {
                            hasAuthor = true;
                        }
                        if (pubDate != null && pubDate.length() > 0) {
                            hasPub = true;
                        }

                        // The parentheses are opened only when at least one of subtitle, author or
                        // date is non-empty.
                        if (hasSub || hasAuthor || hasPub) {
                            txt = txt + " (";
                            if (hasSub) {
                                txt = txt + subtitle;
                                if (hasAuthor) {
                                    txt = txt + ", " + author;
                                }
                                if (hasPub) {
                                    Date datePub = DateParser.parse(pubDate);
                                    if (datePub != null) {
                                        txt = txt + ", " + DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAuthor) {
                                txt = txt + author;
                                if (hasPub) {
                                    Date datePub = DateParser.parse(pubDate);
                                    if (datePub != null) {
                                        txt = txt + ", " + DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            // The date alone, when there is no subtitle or author.
                            if (hasPub && !hasSub && !hasAuthor) {
                                // Without subtitle and author the date goes in with no leading
                                // comma.
                                Date datePub = DateParser.parse(pubDate);
                                if (datePub != null) {
                                    txt = txt + DateUtils.formatDateTime(this, datePub.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            txt = txt + ")";
                        }
                        // now build url string
                        txt = txt + " ";
                        txt = txt + ai.uri;

                    }
                } else {
                    // With no playlist the share text is just the screen title.
                    txt = title;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text is inserted into the listening_to format string and sent as plain
                // text through ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, txt));
                startActivity(sendIntent);
                return true;
            }
            case R.id.goto_current_track: {
                // Jumps to the playlist's current index, or shows a toast when there is none or no
                // playlist.
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem cachedItem = playlist.getCurrentItem();
                        if (cachedItem != null) {
                            audioCache.putInt(cachedItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isShowingThisService()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.downloadFile(getCurrentFileUri(), false, false);
                } else {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", getCurrentFileUri());
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false);
                    startService(actionIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", getCurrentFileUri());
                    startService(actionIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent i) {
        if (i != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent
            // instead of the first one.
            setIntent(i);
            Playlist current = Podcast8919_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int track = i.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True only when both the service and playlist exist and the service holds an equivalent
     * playlist; callers then use audioService without a null check.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receives AudioService broadcasts for state, position, track change and errors, and keeps the
     * screen in step only for the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev137436.app382229.extra.CURRENT_ITEM");
                // A state broadcast counts as this screen's only if the player type is 2, the
                // playlist's current index is the shown track and the broadcast item matches the
                // current item; otherwise the progress is cleared, play is shown and the time
                // blinks.
                if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlaybackControls(false);
                    startBlinking();
                } else {
                    // Enum.valueOf requires the STATE extra to be an exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    onPlaybackStateChanged(state);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Positions for other files are ignored; for the shown file the bar and time label
                // follow the milliseconds value.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.formatMillis(pos));
                    }
                    if (audioCache != null) {
                        // Storing the position per URI lets the episode resume there after the
                        // service moves on.
                        audioCache.putInt(fromUri, pos);
                    }
                }
            } else if ("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

            } else if ("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // showTrack ignores an index with no item, so -1 leaves the screen unchanged.
                int track = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev137436.app382229.broadcast.ERROR".equals(intentAction)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Maps a playback state onto the controls, blinking and status line; showTrack does the same
     * mapping from the service's state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlaybackControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            syncProgressFromService();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem nowPlaying = playlist.getItem(trackIndex);
                // Buffering shows only for remote items for which audioCache.isStale is false, or
                // when no cache is bound.
                if (nowPlaying != null && nowPlaying.isRemote()) {
                    if (audioCache == null || !audioCache.isStale(nowPlaying.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Reacts only to user drags while a service is bound: it seeks the service only if this track
     * is loaded, but always updates the time label and stored position, so startPlayback later
     * starts from the dragged point.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isShowingThisService()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.formatMillis(progress));
                if (audioCache != null) {
                    audioCache.putInt(getCurrentFileUri(), progress);
                }
            }
        }
    };
    /**
     * Polls the service position once a second while this track is loaded; it reposts itself only
     * while playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    if (isShowingThisService()) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormat.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the delayed run to the view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // FileDownloader broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles PROGRESS, CANCELLED and ERROR from the downloader for the shown URI only; the
         * DOWNLOADED action in its filter has no branch here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev137436.app382229.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev137436.app382229.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app382229.extra.TOTAL_BYTES", 0);
                    // With a known total the status reads "x of y" and the progress bar is shown;
                    // with total 0 only the downloaded size is shown and the bar is left as it
                    // was.
                    if (total > 0) {
                        setStatusMessage(TimeFormat.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same TimeFormat.toProgressValue conversion
                        // before being used as progress and max.
                        int progressValue = TimeFormat.toProgressValue(progress);
                        int totalValue = TimeFormat.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides once progress reaches the total, e.g. 500 of 500 gives
                            // GONE.
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app382229.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app382229.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * On connect, reconciles this screen's playlist with the service's: an empty service gets
     * ours, an equivalent one is adopted, and a different busy one is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through serviceRef; if get() yields null the connection
            // counts as not bound.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                syncProgressFromService();
                if (playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist receives this screen's playlist and
                    // player type 2.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Adopting the service's instance means both sides read the same current
                        // index and state.
                        if (playlist.isSameAs(svcPlaylist)) {
                            // Same playlist, keep the service playlist
                            playlist = svcPlaylist;
                        } else {
                            // A different playlist, check if the service is active
                            if (svcPlaylist.state == AudioService.PlaybackState.Preparing
                                    || svcPlaylist.state == AudioService.PlaybackState.Playing
                                    || svcPlaylist.state == AudioService.PlaybackState.Paused) {
                                // The service is currently busy, do nothing
                            } else {
                                // Set the new playlist
                                audioService.setPlaylist(playlist);
                                // Only an idle service is switched to this playlist; a service
                                // that is preparing, playing or paused keeps its own playlist.
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // Menus are rebuilt so "go to current track" reflects the reconciled playlist.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // When the service is paused on this very item, blinking stops so the time
                        // label stays steady.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.state == AudioService.PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // No playlist yet, take it from the service
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Without a playlist of its own the screen adopts the service's, but only for
                    // player type 2 and when the playlist records this activity's class or a name
                    // contained in it.
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        // Only if the service's playlist belongs to this activity
                        String thisName = Podcast8919_Episode.this.getClass().getName();
                        if (thisName.equals(svcPlaylist.activityClassName) || thisName.contains(svcPlaylist.activityName)) {
                            // Set the playlist
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes every later check treat the service as absent until the
            // next bind.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect, switches the cache to this screen's file and restores the shown track's status,
     * position and download menu entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // The switch comes first because getType and getInt below read from the selected
                // cache file.
                audioCache.switchCache("Podcast8919_cache.dat");
                if (playlist != null) {
                    // Set up the progress, etc. for the current track according to the cache
                    AudioItem nowPlaying = playlist.getItem(trackIndex);
                    if (nowPlaying != null) {
                        // Set the download status
                        updateCacheStatus(nowPlaying.uri);
                        // The cached position is applied only when the service is not on this
                        // track; otherwise the live position from syncProgressFromService takes
                        // precedence.
                        if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            // Set the cached progress
                            updateProgressFromCache(nowPlaying.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Order matters: the playlist and track are set first so the bind callbacks find them, then
     * the play mode, service binds, receivers and a progress sync follow.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A playlist kept from earlier in this instance is reused; otherwise the manager's current
        // playlist is taken.
        if (playlist == null) {
            playlist = Podcast8919_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast8919_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already chosen, e.g. restored from saved state, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // Use the intent value set from outside the activity
                Intent iIntent = getIntent();
                if (iIntent != null) {
                    int track = iIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Re-read on each start so a preference changed in PodcastPreferences applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later
            // on the main thread, so audioService is still null right after this call.
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and unregistered and nulled in onStop, so each
        // onStart registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (downloaderReceiver == null) {
            // PROGRESS, CANCELLED and ERROR are handled by FileDownloaderReceiver; DOWNLOADED
            // reaches it without effect.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app382229.FileDownloader.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.PROGRESS");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.CANCELLED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.FileDownloader.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, serviceFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.STATUS_CHANGE");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.LOADED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADING");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.ALREADY_IN_CACHE");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.DELETED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.CANCELLED");
            serviceFilter.addAction("com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, serviceFilter);
            }
        }

        // When the audio connection has not arrived yet, audioService is null and this does
        // nothing; onServiceConnected calls it again.
        syncProgressFromService();
    }

    /**
     * Sets the bar from the service when it is prepared on this track, else from the cached
     * position, then attaches the seek listener and sets the play or pause button.
     */
    private void syncProgressFromService() {
        // Re-finds the bar every time because onStop drops the view reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean usingService = isShowingThisService();
            // Uses the service's duration and position only when it is prepared on this track;
            // e.g. a 1800000 ms duration sets max 1800000 and the total label from formatMillis.
            if (audioService.isPrepared() && usingService) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(TimeFormat.formatMillis(total));
                } else {
                    setTotalTime("0:00");
                }
                // The once-a-second updater starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the service's current track, use the cached position
                AudioItem nowPlaying = null;
                // Example: a cached position of 90000 puts the bar at 90000 and the label at
                // formatMillis(90000); no positive value gives 0 and "0:00".
                if (playlist != null) {
                    nowPlaying = playlist.getItem(trackIndex);
                }
                if (audioCache != null && nowPlaying != null) {
                    int pos = audioCache.getInt(nowPlaying.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache or item only the bar resets; the time label keeps its text.
                    seekBar.setProgress(0);
                }
            }
            // Add a seek bar listener
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // Check if the service is playing this track
            updatePlaybackControls(usingService && audioService.isPlaying());
        }
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers and drops view references;
     * onStart reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Always save the cache
        if (audioCache != null) {
            // The save runs before unbinding because audioCache is set to null below; without a
            // bound cache a SAVE_CACHE intent carries the file name.
            audioCache.saveCache("Podcast8919_cache.dat");
        } else {
            Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.FILENAME", "Podcast8919_cache.dat");
            startService(actionIntent);
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(audioConnection);
            // Resetting both flags lets the next onStart bind again.
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
        // Unregister the audio service receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the download service receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the cache service receiver
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clear the cached status text and seek bar views
        statusText = null;
        // Dropped so the next lookups find the views afresh.
        seekBar = null;
    }

    /**
     * Invalidates the options menu only when the item's visibility actually changes, so repeated
     * broadcasts do not rebuild the menu each time.
     */
    private void updateMenuVisibility() {
        if (goToCurrentItem != null) {
            boolean wasVisible = goToCurrentItem.isVisible();
            // Example: showing track 2 while the service's playlist is on 5 shows the item;
            // showing 5 hides it.
            boolean showItem = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (wasVisible != showItem) {
                goToCurrentItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getType(fileUri);
            setStatusText(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUri() {
        return playlist != null && playlist.hasItem(trackIndex) ? playlist.getItem(trackIndex).uri : "";
    }

    /**
     * Brings the three download items to the state onPrepareOptionsMenu would give, but
     * invalidates the menu only when one changed.
     */
    private void updateDownloadMenuItems() {
        boolean itemsChanged = false;
        if (audioCache != null && playlist != null) {
            boolean enqueued = false;
            String fileName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // enqueued holds for remote items for which audioCache.isStale is false.
            if (item != null && item.isRemote() && !audioCache.isStale(fileName)) {
                enqueued = true;
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enableDownload = enqueued && canDownload(fileName);
                if (visible != enableDownload) {
                    downloadItem.setVisible(enableDownload);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, Cancel download here shows only for status
                // DOWNLOADING, not QUEUED.
                boolean downloading = audioCache != null && audioCache.getType(fileName) == CacheItem.CacheStatus.DOWNLOADING;
                boolean dlHidden = enqueued && downloading;
                if (visible != dlHidden) {
                    cancelDownloadItem.setVisible(dlHidden);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // The delete item is shown while a downloaded copy exists.
                boolean hidden = audioCache.isStale(getCurrentFileUri());
                // Delete follows audioCache.isStale for the shown URI.
                if (visible != hidden) {
                    deleteItem.setVisible(hidden);
                    itemsChanged = true;
                }
            }
        } else {
            // Without a cache or playlist all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    itemsChanged = true;
                }
            }
        }
        // One invalidate covers any number of changed items.
        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the stored position only when positive; 0 or none leaves the bar and label
     * unchanged.
     */
    private void updateProgressFromCache(String fileUri) {
        if (audioCache != null) {
            int pos = audioCache.getInt(fileUri);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatMillis(pos));
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The index written here is read back under the same "Track" key in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Starts the service so it keeps running on its own, then binds if not bound yet; when already
     * bound the screen just resyncs.
     */
    private void startAudioService(Intent actionIntent) {
        startService(actionIntent);
        if (!serviceBound) {
            serviceStarted = true;
            bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, sync it!
            syncProgressFromService();
        }
    }

    /**
     * Chooses how to play the shown track: local, asset and content items go straight to the
     * service; remote non-live items play the cached copy when audioCache.isStale is true, stream
     * in STREAM mode, or else download with autoplay when canDownload allows.
     */
    private void startPlayback(PlaybackMode playMode) {
        if (playlist != null && playlist.hasItem(trackIndex)) {
            // A bound service is primed with this playlist, player type 2, cache use and a play
            // request before any intent is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                audioService.setPlayRequested(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Assets, local files and content URIs skip every cache branch and are handed
                // straight to the audio service.
                if (!item.isAsset() && !item.isLocalFile() && !item.isContentUri()) {
                    // Remote items need a bound cache; without one only a toast is shown.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCache != null) {
                            if (audioCache.isStale(item.uri)) {
                                // Play the cached file
                                Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                                // The bar position becomes SEEK_TO and is also stored in the cache
                                // so a later visit resumes there.
                                int position = getSeekPosition();
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.SEEK_TO", position);
                                audioCache.putInt(item.uri, position);
                                // The label reads STREAMING if the service is already streaming
                                // this file, otherwise PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(actionIntent);
                            } else if (playMode == PlaybackMode.STREAM) {
                                // Stream the remote file
                                Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.SEEK_TO", position);
                                audioCache.putInt(item.uri, position);
                                // The label reads PLAYING if the service is already playing a
                                // cached copy of this file, otherwise STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioService(actionIntent);
                            } else if (canDownload(item.uri)) {
                                // Download first, then play
                                String url = item.uri;
                                // Download needs external storage; the position is stored first
                                // and a false return from downloadFile shows an error toast.
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCache.putInt(item.uri, getSeekPosition());
                                        if (!audioCache.downloadFile(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote playback without a bound cache is refused with a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local sources skip the cache decision but still store the start position
                    // when a cache is bound.
                    Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.SEEK_TO", position);
                    if (audioCache != null) {
                        audioCache.putInt(item.uri, position);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(actionIntent);
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist on this track; the cache records PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCache != null) {
                audioCache.putItem(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(actionIntent);
        }
    }

    /**
     * Ignores indexes with no item, leaving trackIndex and the views as they were; otherwise fills
     * every text view, restores status and position, sets duration, refreshes menus and mirrors
     * the service state.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String episodeTitle = item.title;
                String episodeSummary = item.description;
                String episodePubDate = "";
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units; an unparseable one is shown as the raw text.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date datePub = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (datePub != null) {
                        episodePubDate = DateUtils.getRelativeTimeSpanString(datePub.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        episodePubDate = item.pubDate;
                    }
                }

                TextView tmpTextView = (TextView) findViewById(R.id.title_text);
                if (tmpTextView != null) {
                    tmpTextView.setText(episodeTitle);
                }

                tmpTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    int tmpCount = playlist.size();
                    // The position is shown 1-based; e.g. index 0 in a playlist of 12 gives the
                    // arguments 1 and 12.
                    String statusMessage = getString(R.string.x_of_y, trackIndex + 1, tmpCount);
                    if (tmpTextView != null) {
                        tmpTextView.setText(statusMessage);
                        tmpTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpTextView != null) {
                        tmpTextView.setVisibility(View.GONE);
                    }
                }

                tmpTextView = (TextView) findViewById(R.id.date_text);
                // The date row hides when there is no date text.
                if (episodePubDate != null && episodePubDate.length() > 0) {
                    if (tmpTextView != null) {
                        tmpTextView.setText(episodePubDate);
                        tmpTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpTextView != null) {
                        tmpTextView.setVisibility(View.GONE);
                    }
                }

                tmpTextView = (TextView) findViewById(R.id.description_text);
                if (tmpTextView != null) {
                    // A null description shows the no_description text instead.
                    if (episodeSummary != null) {
                        tmpTextView.setText(episodeSummary);
                    } else {
                        tmpTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status and cached position are restored before the duration so the bar already
                // has its value.
                updateCacheStatus(item.uri);
                updateProgressFromCache(item.uri);

                // Duration is in seconds while positions are in milliseconds, so the max is scaled
                // by 1000; e.g. 1800 s gives 1800000, and above 2147483 s the int product
                // overflows.
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateMenuVisibility();
                updateDownloadMenuItems();

                // Sync with the service's state
                if (audioService != null) {
                    // Mirrors the service's overall state, handled the same way as
                    // onPlaybackStateChanged.
                    updatePlaybackControls(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgressFromService();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem nowPlaying = playlist.getItem(trackIndex);
                            if (nowPlaying != null && nowPlaying.isRemote()) {
                                if (audioCache == null || !audioCache.isStale(nowPlaying.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                String path = "Podcast" + " (" + TrackNames.getName(this, parentIndex) + ")";
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the button strip at the matching listener;
     * views are looked up lazily and skipped if missing.
     */
    private void updatePlaybackControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // While playing, a tap on the strip pauses; otherwise it plays.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the bar to 0 and the time label to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY give an empty status line; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Sets free text such as buffering, download progress or an error message, replacing any
     * status label.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    // AudioCacheService broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheService broadcasts, acting only on the shown URI or this screen's
         * cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FILENAME");
                // LOADED matters only for this screen's cache file, since others hold different
                // entries.
                if (fileName != null && fileName.equals("Podcast8919_cache.dat")) {
                    // If this cache file loaded, things may have changed
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download starting for the shown file updates only the menu items.
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev137436.app382229.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                        // With AUTOPLAY a PLAY intent goes to the service and the cache entry
                        // becomes PLAYING; without it the entry becomes DOWNLOADED.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent actionIntent = new Intent("com.mivorio.dev137436.app382229.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                            // Update the cache to match the service
                            if (fromUri != null && audioCache != null && playlist != null) {
                                // pos stays -1 when no service is bound, which selects putItem
                                // instead of storing a position with the type.
                                int pos = -1;
                                if (audioService != null) {
                                    pos = audioService.getPosition();
                                }
                                if (pos != -1) {
                                    audioCache.putIntWithType(fromUri, pos, CacheItem.CacheStatus.PLAYING);
                                } else {
                                    audioCache.putItem(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", trackIndex);
                            actionIntent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 2);
                            startAudioService(actionIntent);
                        } else {
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                            // Update the cache to match the service
                            if (fromUri != null && audioCache != null && playlist != null) {
                                // Same as the autoplay case, recording DOWNLOADED with the service
                                // position when one is available.
                                int pos = -1;
                                if (audioService != null) {
                                    pos = audioService.getPosition();
                                }
                                if (pos != -1) {
                                    audioCache.putIntWithType(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCache.putItem(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // Respond to delete notification
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                // Shows a deleted message and a toast, then restores a regular status later.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // After 4500 ms the status comes from the service when it is playing or
                        // paused, else from the cache entry, and the menus are refreshed.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCache != null) {
                                        // Neither playing nor paused, so the cache's status for
                                        // the shown URI is used.
                                        setStatusText(audioCache.getType(getCurrentFileUri()));
                                    }
                                } else if (audioCache != null) {
                                    setStatusText(audioCache.getType(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast8919_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                // A cancelled cache download shows CANCELLED and refreshes the menu items.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app382229.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // Respond to STATUS_CHANGE with the new status
                String file = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.FILE");
                // Only status changes for the shown file update the screen.
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // Only if we are interested in this file
                    String statusStr = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.STATUS");
                    if (statusStr != null) {
                        // Enum.valueOf requires the STATUS extra to be an exact CacheStatus name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Stops the ticks but leaves the time label's visibility as it is.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText already found by setCurrentTime; after a start the label is made
     * visible again.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE; INVISIBLE keeps its
     * space so the layout does not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // The visibility is set from blinkVisible before it is flipped, so the label
                // alternates on each tick.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
