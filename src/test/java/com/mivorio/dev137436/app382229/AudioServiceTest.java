/*
 * Drives the playback service through the same start intents the screens send, with MediaPlayer
 * replaced by Robolectric's shadow, then checks the state it reports through broadcasts and
 * getters. setUp gives every source a 10-second duration, builds a playlist from resource arrays
 * and hands it to the service. Each send delivers one action, then runs Host.idle so posted work
 * finishes before the asserts. states and last read all of the app's recorded broadcasts, so they
 * see everything sent since the test began.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service driven by its intents, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.mivorio.dev137436.app382229.";
    private Host host;
    private AudioService service;
    private Playlist playlist;

    /** Every source plays for 10 s; the host's part for MediaPlayer. */
    static void registerMedia() {
        // The 10000 ms duration lets the end-of-track test finish a track by idling 11 seconds,
        // and it bounds the 8000 ms seek.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Before
    public void setUp() throws Exception {
        registerMedia();
        host = new Host();
        service = host.audio;
        Playlist.PlaylistExpander radio = new Playlist.PlaylistExpander(host.app);
        radio.name = "Radio84291/radio_playlist_382229_137436_84291";
        playlist = radio.fromResources(host.app, R.array.Radio84291_track_files,
                R.array.Radio84291_track_titles, R.array.Radio84291_track_descriptions, R.array.Radio84291_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PACKAGE + "audio.action." + action);
        // A negative index leaves the extra off, for PAUSE, NEXT and STOP, which take no track.
        if (trackIndex >= 0) {
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex);
        }
        // onStartCommand is called directly on the instance set up above instead of going through
        // startService.
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        // Broadcasts pile up over the whole test, so the list holds every state change so far, in
        // order, as the expected strings show.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PACKAGE + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Each later match overwrites found, so the newest matching broadcast is returned, or null
        // when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PACKAGE + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void bindingHandsTheServiceOver() {
        // serviceRef is a WeakReference, and get returns the service here because the test field
        // still holds it.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
    }

    @Test
    public void playPauseResumeNextAndStop() {
        send("PLAY", 0);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals("Mivorio Radio", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isStreaming());
        AudioItem current = last("STATE_CHANGED").getParcelableExtra(PACKAGE + "extra.CURRENT_ITEM");
        assertTrue(current.isSameAs(playlist.getItem(0)));

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 0);
        // PLAY with the current index while paused resumes without a second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        send("NEXT", -1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        assertEquals("Station jingle", service.getNowPlayingText());

        // Idling the main looper for three simulated seconds lets the periodic position updates
        // run; only a lower bound of 2000 ms is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent position = last("POSITION_CHANGED");
        assertTrue(position.getIntExtra(PACKAGE + "extra.SEEK_POSITION", 0) >= 2000);
        assertEquals("jingle.wav", position.getStringExtra(PACKAGE + "extra.FILE"));
        service.seekTo(8000);
        Host.idle();
        assertEquals(8000, service.getPosition());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTheLastTrackStopsOrWrapsAsTheRepeatModeSays() {
        send("PLAY", 1);
        // Eleven seconds run past the 10-second track 1, the playlist's last. With the default
        // repeat mode the service stops there, while ALL_TRACKS wraps back to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void unplayableSourceGivesAnError() {
        // Registering an exception for the stream's data source makes the shadow player fail on
        // it, so PLAY ends stopped and the error message names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18080/radio/stream"), new IOException("no stream"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals(host.app.getString(R.string.error_unable_to_play, "Mivorio Radio"),
                last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadedEpisodePlaysFromItsCachedFile() throws IOException {
        Playlist podcast = new Playlist.PlaylistExpander("podcast", "Podcast").expand(new String[]{CacheTest.EPISODE},
                new String[]{"Episode 1"}, new String[]{""}, new String[]{"REMOTE_FILE"}).build();
        service.setPlaylist(podcast);
        // With the cache on, the first PLAY streams because no file exists at the AudioCacheMap
        // path. Creating an empty file there makes the second PLAY use the cached copy instead.
        service.setUseCache(true);
        send("PLAY", 0);
        assertTrue(service.isStreaming());

        File cached = new File(new AudioCacheMap().getPath(CacheTest.EPISODE));
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
    }

    @Test
    public void losingFocusPausesOrDucks() {
        send("PLAY", 1);
        // Passing true leaves playback running; false pauses it.
        service.onFocusLost(true);
        assertTrue(service.isPlaying());
        service.onFocusLost(false);
        assertTrue(service.isPaused());
    }
}
