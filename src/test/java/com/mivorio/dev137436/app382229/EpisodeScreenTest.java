/*
 * Drives the podcast episode screen under Robolectric against the services a Host holds. Each test
 * opens the screen for a playlist index and presses its controls or menus. It then calls
 * runStartedServices so the audio and cache services handle what the screen started, and only then
 * reads the views and the service state. setUp first builds the podcast list so the expanded
 * playlist is in place before any episode screen opens. Some download states reach the screen as
 * FileDownloader broadcasts the tests send themselves and deliver with Host.idle.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The episode screen, opened from the podcast list. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * URI of the playlist's first item once the feed is expanded; the cache lookups and the
     * download broadcasts below are keyed by it.
     */
    private static final String EPISODE = "http://localhost:18080/podcast/episode2.wav";
    /**
     * Built fresh for each test, so every test gets new service instances bound into the
     * application.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before the Host and any screen are built, so whatever it registers is in place
        // before the services are created.
        AudioServiceTest.registerMedia();
        // Storage is reported mounted before any screen is built; the download-mode test writes a
        // cached file and deletes it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // the list expands the feed and hands its playlist over, then the user taps episode 2
        ActivityController<Podcast8919> list = Robolectric.buildActivity(Podcast8919.class).setup();
        // Lets the work the list started finish, so the playlist exists before open() is called.
        host.runStartedServices();
        // Leaves the list paused and stopped, as it would be behind the episode screen.
        list.pause().stop();
    }

    private Podcast8919_Episode open(int track) throws Exception {
        // TRACK_INDEX picks the playlist item to show; openedWithNoTrack… covers an intent without
        // it.
        Intent intent = new Intent(host.app, Podcast8919_Episode.class).putExtra("TRACK_INDEX", track);
        Podcast8919_Episode episode = Robolectric.buildActivity(Podcast8919_Episode.class, intent).setup().get();
        // Runs whatever the new screen started, so playback and cache state are settled before the
        // caller asserts.
        host.runStartedServices();
        return episode;
    }

    /**
     * Reads a TextView's current text by view id as a String.
     */
    private static String text(Podcast8919_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisode() throws Exception {
        Podcast8919_Episode episode = open(0);
        // Index 0 is episode 2 because the expanded feed lists it first; the track text is
        // one-based, so index 0 of three items reads "1 of 3".
        assertEquals("Episode 2: Second steps", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // Only checked to be non-empty, not compared to a fixed string.
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("The second episode.", text(episode, R.id.description_text));
        // The item's duration of 3723 s is 3600 + 120 + 3, shown as 1:02:03; the seek bar works in
        // milliseconds, so its maximum is 3723 × 1000.
        assertEquals("1:02:03", text(episode, R.id.time_total));
        assertEquals(3723000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        // the controls take the toolbar theme's text colour
        assertEquals(0xFFFFFFFF, ((TextView) episode.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void playStreamsAndTheSeekBarFollowsThenPausePauses() throws Exception {
        Podcast8919_Episode episode = open(0);
        episode.findViewById(R.id.play).performClick();
        // Without this the AudioService never handles the play intent and isPlaying stays false.
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals(0, host.audio.currentTrackIndex);
        // Play and pause swap visibility: one button is shown while the other is gone.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        // Advances the main looper's clock by three seconds, running the screen's pending position
        // updates. The bar must then be at least 2000 ms in, and the time text past 0:00 but under
        // ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertTrue(text(episode, R.id.time_current).startsWith("0:0") && !"0:00".equals(text(episode, R.id.time_current)));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Rewind goes through the options-menu handler; Host.idle delivers the new position to the
        // screen before the time text is read.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        Host.idle();
        assertEquals(0, host.audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void welcomeAssetPlaysBeforeTheCacheIsBound() throws Exception {
        // Makes binding the cache service with its start action fail, so the test shows that an
        // asset item plays with no cache connection.
        shadowOf(host.app).declareActionUnbindable("com.mivorio.dev137436.app382229.AudioCache.action.START");
        // Index 2 is the welcome asset, which needs no network.
        Podcast8919_Episode episode = open(2);
        assertEquals("Welcome episode", text(episode, R.id.title_text));
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        assertEquals(2, host.audio.currentTrackIndex);
    }

    @Test
    public void openedWithNoTrackTakesTheServicesAndBroadcasts() throws Exception {
        // Started with no TRACK_INDEX extra at all.
        Podcast8919_Episode episode = Robolectric.buildActivity(Podcast8919_Episode.class, new Intent(host.app, Podcast8919_Episode.class)).setup().get();
        host.runStartedServices();
        // A cancel for the episode URI must be received by this screen without error; the delete
        // item then stays hidden, since nothing was downloaded.
        host.app.sendBroadcast(new Intent(FileDownloader.BROADCAST_ACTION_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FileDownloader.EXTRA_FROM_URI, EPISODE));
        Host.idle();
        assertFalse(deleteItem(episode).isVisible());
    }

    private static MenuItem deleteItem(Podcast8919_Episode episode) {
        // Idles first so any pending menu update is applied before the item's visibility is read.
        Host.idle();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
    }

    @Test
    public void downloadModeDownloadsThenPlaysAndDeleteRemovesIt() throws Exception {
        // Uses commit rather than apply, so the mode is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        Podcast8919_Episode episode = open(0);
        assertFalse(deleteItem(episode).isVisible());
        episode.findViewById(R.id.play).performClick();
        // In this mode, play first downloads the episode; this runs the download and then playback
        // of the cached file.
        host.runStartedServices();
        assertTrue(host.cache.isStale(EPISODE));
        MenuItem delete = deleteItem(episode);
        assertTrue(delete.isVisible());
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isPlayingCachedFile());
        assertEquals("Playing", text(episode, R.id.status_text));

        // The cache maps the episode URI to the local file path; the path is taken before the
        // delete so the file can be checked afterwards.
        File file = new File(host.cache.getText(EPISODE));
        // Deleting removes the file, hides the delete item again, sets the status and shows a
        // toast.
        episode.onOptionsItemSelected(delete);
        Host.idle();
        assertTrue(!file.exists());
        assertFalse(deleteItem(episode).isVisible());
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadProgressShowsInTheStatusAndBar() throws Exception {
        Podcast8919_Episode episode = open(0);
        // Reports 512 × 1024 = 524288 bytes done of 2048 × 1024 = 2097152.
        Intent progress = new Intent(FileDownloader.BROADCAST_ACTION_PROGRESS).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FileDownloader.EXTRA_FROM_URI, EPISODE)
                .putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 512 * 1024L)
                .putExtra(FileDownloader.EXTRA_TOTAL_BYTES, 2048 * 1024L);
        host.app.sendBroadcast(progress);
        Host.idle();
        // Sizes are shown in decimal units: 524288 bytes reads 524 kB and 2097152 reads 2.1 MB.
        assertEquals("Downloading 524 kB of 2.1 MB", text(episode, R.id.status_text));
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's progress here is in units of 1024 bytes: 524288 / 1024 = 512.
        assertEquals(512, bar.getProgress());
        // A cancel for the same URI hides the bar and replaces the status.
        host.app.sendBroadcast(new Intent(FileDownloader.BROADCAST_ACTION_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FileDownloader.EXTRA_FROM_URI, EPISODE));
        Host.idle();
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void controlsMenuOffersDownloadsAndStreams() throws Exception {
        Podcast8919_Episode episode = open(0);
        // A fresh ContextMenuBuilder takes the place of the menu the framework would build for a
        // long press on the play button.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        // Item ids in menu order; only these three appear before anything is playing.
        assertEquals("[11, 12, 14]", ids(menu));
        // Choosing item 14 starts streaming the episode.
        episode.onContextItemSelected(menu.findItem(14));
        host.runStartedServices();
        assertTrue(host.audio.isStreaming() && host.audio.isPlaying());

        // Rebuilt after playback starts: the same three ids come first, and 16, 17 and 18 are
        // added.
        menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        assertEquals("[11, 12, 14, 16, 17, 18]", ids(menu));
    }

    private static String ids(ContextMenuBuilder menu) {
        // Collects ids in menu order and prints them as a list string, so one assertion checks
        // both the set and the order.
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids.toString();
    }

    @Test
    public void goToCurrentShowsThePlayingEpisode() throws Exception {
        // Index 1 of the expanded playlist is episode 1; it is the one left playing.
        Podcast8919_Episode episode = open(1);
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        Podcast8919_Episode other = open(2);
        assertEquals("Welcome episode", text(other, R.id.title_text));
        // goto_current_track makes the second screen show the playing item in place of the one it
        // was opened for.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("Episode 1: First steps", text(other, R.id.title_text));
    }
}
