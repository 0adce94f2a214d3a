/*
 * Keeps one MediaPlayer for the track at currentTrackIndex of the playlist a screen hands over
 * through setPlaylist, while intents to onStartCommand play, pause, stop or step through it. Each
 * track goes through play, which releases the old player, chooses an asset, file, content uri,
 * cached download or stream as the source, and prepares asynchronously. onPrepared then either
 * starts the track or holds it Paused, depending on playRequested. Every state change is mirrored
 * into the playlist and broadcast, and while playing the position is broadcast once a second. At
 * completion the playlist gives the next index, and errors stop playback with a message broadcast.
 */
package com.mivorio.dev137436.app382229;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with MediaPlayer, driven by the audio.action intents, and
 * broadcasts its state, position, track and now-playing text.
 */
public class AudioService extends Service implements FocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PACKAGE = "com.mivorio.dev137436.app382229";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";

    /** Which screen kind plays: 2 the podcast screens, 3 the radio screen. */
    int playerType;
    /**
     * -1 until the first play, so ACTION_PLAY without an index picks track 0.
     */
    int currentTrackIndex = -1;
    PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    private final Handler handler = new Handler();
    private boolean useCache;
    private boolean autoAdvance = true;
    /**
     * Whether onPrepared should start playback; pause() during preparing clears it, so the track
     * ends up Paused.
     */
    private boolean playRequested;
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Milliseconds to seek to once prepared; -1 or 0 means from the start.
     */
    private int pendingSeek = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so any other state ends the loop without an
            // explicit removal.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", getPosition());
                intent.putExtra(PACKAGE + ".extra.FILE", getCurrentItem().uri);
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // No track chosen yet: the first one.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), 0);
            // -1 means no seek.
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            // Only a paused player on the same index resumes in place; every other case, a stopped
            // one included, rebuilds the player from the start or from seekTo.
            if (state == PlaybackState.Paused && index == currentTrackIndex) {
                resume(seekTo);
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // play stops playback when the playlist has no item at the returned index.
                play(playlist.next(Playlist.AdvanceMode.MANUAL), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous(), -1);
            }
        }
        // A null intent after a restart does nothing, and START_NOT_STICKY tells the system not to
        // recreate the service once it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Also removed here, so no position update is posted after destruction.
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    /** Plays track index of the playlist from seekTo milliseconds (from the start when negative). */
    private void play(int index, int seekTo) {
        // The old player is released first, so even a failing call leaves nothing of the previous
        // track.
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // A missing playlist, or an index for which the playlist has no item, stops playback.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Compared before currentTrackIndex is overwritten; replaying the same index, as
        // repeat-one does, sends no TRACK_CHANGED.
        boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        // Set after release(), which clears it.
        playRequested = true;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            setState(PlaybackState.Preparing);
            if (trackChanged) {
                Intent intent = broadcast("TRACK_CHANGED");
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                sendBroadcast(intent);
            }
            Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(intent);
            // Preparation ends in onPrepared, or in onError when it fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Setup failures take the same path as player errors: release, Stopped and an ERROR
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        playingCachedFile = false;
        if (item.isAsset()) {
            String folder = playlist.assetFolder;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens the uri as it is.
            AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
        } else if (item.isContentUri()) {
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            // Every remaining type lands here: remote files, live streams and podcast feeds.
            File cached = new File(new AudioCacheMap().getPath(item.uri));
            // Only a REMOTE_FILE plays from disk, and only when caching is on and the file named
            // by AudioCacheMap.getPath exists; otherwise the uri is streamed.
            if (useCache && item.isDownloadable() && cached.exists()) {
                playingCachedFile = true;
                player.setDataSource(cached.getPath());
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        }
    }

    private void resume(int seekTo) {
        // A negative seekTo keeps the paused position.
        if (seekTo >= 0) {
            player.seekTo(seekTo);
        }
        start();
    }

    private void start() {
        // Focus is requested on each start; the result is not checked, so playback starts either
        // way.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single update loop when start runs again while an update is still
        // queued.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playRequested = false;
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition answers -1 afterwards.
        prepared = false;
        playRequested = false;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PACKAGE + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The parcelled current item, which is an empty one when there is no track.
        intent.putExtra(PACKAGE + ".extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pendingSeek of 0 is skipped, since a newly prepared player already stands at the
        // start.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        if (playRequested) {
            start();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** At the end of a track: the next one when advancing automatically, the same one again when repeating it, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = -1;
        if (autoAdvance) {
            next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // With auto-advance off, only repeat-one replays the track; every other mode stops
            // after it.
            next = currentTrackIndex;
        }
        // A result of -1 from the playlist stops playback.
        if (next != -1) {
            play(next, -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getCurrentItem().title));
        sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                // Ducking plays on at a fifth of full volume until onFocusGained restores it; a
                // loss without ducking pauses instead.
                player.setVolume(0.2f, 0.2f);
            }
        } else {
            pause();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Another playlist handed over advances automatically until its screen says otherwise. */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same playlist again keeps whatever auto-advance a screen has set.
        if (playlist == null || !playlist.isSameAs(this.playlist)) {
            autoAdvance = true;
        }
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track being played, an empty one when there is none. */
    public AudioItem getCurrentItem() {
        return hasCurrentTrack() ? playlist.getItem(currentTrackIndex) : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        String title = getCurrentItem().title;
        // The no_track string stands in for a missing or empty title.
        return title != null && title.length() > 0 ? title : getString(R.string.no_track);
    }

    /** Milliseconds into the track, -1 when nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 when not prepared, unlike the -1 from getPosition.
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int millis) {
        // Seeks before preparation are dropped; play's seekTo argument covers that case.
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
