/*
 * Drives the podcast list screen through Robolectric the way a user would. Each test opens
 * Podcast8919 with open(), then taps rows, buttons, row menus or options, and checks what the
 * shared Host reports about its audio and cache objects. The tests call host.runStartedServices()
 * after every action that should reach playback or the cache, and only then assert anything.
 * Helpers lay out the RecyclerView so its rows exist, build a row menu with onItemContextMenu and
 * pick an entry by group id, and advance the main looper's clock past the end of a playing track.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The podcast screen as a user meets it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerMedia();
        host = new Host();
    }

    /**
     * Builds and sets up the activity, then runs the services it started, so whatever the activity
     * asked of them during start has happened before the caller looks at the list.
     */
    private Podcast8919 open() throws Exception {
        ActivityController<Podcast8919> controller = Robolectric.buildActivity(Podcast8919.class).setup();
        host.runStartedServices();
        return controller.get();
    }

    private static RecyclerView rows(android.app.Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView creates its child rows only during layout. The view is therefore measured
        // and laid out in a 480x800 box before getChildAt can return a row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String row(RecyclerView recycler, int index) {
        android.view.View row = recycler.getChildAt(index);
        // Joins title and status with a bar, so a row with no status reads like "Welcome
        // episode|".
        return ((TextView) row.findViewById(R.id.item_title)).getText() + "|" + ((TextView) row.findViewById(R.id.item_status)).getText();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndTheAssetThenLoadsItsSavedCopy() throws Exception {
        Podcast8919 activity = open();
        assertEquals("Podcast", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView recycler = rows(activity);
        // Three rows: the two feed episodes with the newest first, and the asset episode last at
        // index 2.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Episode 2: Second steps|", row(recycler, 0));
        assertEquals("Welcome episode|", row(recycler, 2));
        // The first start leaves the playlist in the app's file storage under this name, and the
        // second open below relies on it.
        assertTrue(activity.getFileStreamPath("Podcast8919_playlist.json").exists());

        // the next start takes the saved copy instead of the feed
        Podcast8919 again = open();
        boolean loaded = false;
        // Scans every broadcast recorded for the application so far and checks whether any action
        // ends with the PLAYLIST_LOADED suffix.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            loaded |= intent.getAction().endsWith("Podcast8919.PlaylistManager.broadcast.PLAYLIST_LOADED");
        }
        assertTrue(loaded);
        assertEquals(3, rows(again).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        Podcast8919 activity = open();
        // Row 1 is the second row, so the started episode screen must get TRACK_INDEX 1. The -1
        // default would show that the extra was absent.
        rows(activity).getChildAt(1).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast8919_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void playAndPauseButtonsDriveThePlaybackService() throws Exception {
        Podcast8919 activity = open();
        // Play with no row chosen starts row 0, which the row's status then shows as Playing.
        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        assertEquals(2, host.audio.getPlayerType());
        assertEquals("Episode 2: Second steps|Playing", row(rows(activity), 0));

        activity.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPaused());
        // From index 0, next moves playback to index 1.
        activity.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals(1, host.audio.currentTrackIndex);
        activity.findViewById(R.id.stop).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isStopped());
    }

    /** The row menu's entry of the given group. */
    private static MenuItem group(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void rowMenuDownloadsAnEpisodeAndDeletesIt() throws Exception {
        Podcast8919 activity = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu for row 0 as a long press would, with the episode title as its header.
        activity.onItemContextMenu(menu, 0);
        assertEquals("Episode 2: Second steps", menu.getHeaderTitle().toString());
        assertNotNull(menu.findItem(0));
        // After the group-12 entry and a service run, the cache reports the episode URL as
        // DOWNLOADED and the row shows Downloaded. getText of that URL gives the saved file's
        // path.
        activity.onContextItemSelected(group(menu, 12));
        host.runStartedServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cache.getType("http://localhost:18080/podcast/episode2.wav"));
        assertEquals("Episode 2: Second steps|Downloaded", row(rows(activity), 0));
        File file = new File(host.cache.getText("http://localhost:18080/podcast/episode2.wav"));
        assertTrue(file.exists());

        menu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(menu, 0);
        // The group-19 entry of a freshly built menu removes that file and shows the
        // downloaded_file_deleted toast.
        activity.onContextItemSelected(group(menu, 19));
        host.runStartedServices();
        assertTrue(!file.exists());
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** Plays the row from its menu. */
    private void play(Podcast8919 activity, int index) throws Exception {
        // Selects the group-15 entry of the row's menu and asserts that playback moved to that
        // index, so every call also checks that the pick worked.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(menu, index);
        activity.onContextItemSelected(group(menu, 15));
        host.runStartedServices();
        assertEquals(index, host.audio.currentTrackIndex);
    }

    private static void toTheEndOfTheTrack() {
        // Advances the main looper's clock by 11 seconds and runs every delayed message due in
        // that time. The tests treat this as enough to pass the end of a playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private void tap(Podcast8919 activity, int id, int toast) {
        // Clicks the view and requires the latest toast to equal the given string resource.
        activity.findViewById(id).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatTapsGoOneAllOffAndTheLastEpisodeEndsSo() throws Exception {
        Podcast8919 activity = open();
        // Index 2 is the last row, so what follows its end depends only on the repeat mode.
        play(activity, 2);
        // Successive taps cycle the repeat mode through one, all and off. With one, the same index
        // keeps playing; with all, the last track wraps to index 0.
        tap(activity, R.id.indicator_repeat, R.string.repeating_current_song);
        toTheEndOfTheTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals(2, host.audio.currentTrackIndex);
        tap(activity, R.id.indicator_repeat, R.string.repeating_all_songs);
        toTheEndOfTheTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.currentTrackIndex);
        tap(activity, R.id.indicator_repeat, R.string.repeat_is_off);
        // Playback restarts on the last row because repeat-all left it on index 0. With repeat
        // off, the end of that track stops playback.
        play(activity, 2);
        toTheEndOfTheTrack();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void episodesAdvanceAfterTheRadioPlayed() throws Exception {
        // The radio screen plays its first station before the podcast screen opens. Podcast play
        // must then start at index 0 and move on to index 1 when that track ends.
        Radio84291 radio = Robolectric.buildActivity(Radio84291.class).setup().get();
        host.runStartedServices();
        rows(radio).getChildAt(0).performClick();
        host.runStartedServices();
        Podcast8919 activity = open();
        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        toTheEndOfTheTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.currentTrackIndex);
    }

    @Test
    public void shuffleTurnsOnAndOffFromItsButtonAndTheMenu() throws Exception {
        Podcast8919 activity = open();
        tap(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.audio.getPlayOrder());
        tap(activity, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());

        // in shuffle order the last episode is followed by another one
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
        // With shuffle on, the end of the last row is followed by some other index instead of
        // stopping, unlike the repeat-off case above.
        play(activity, 2);
        toTheEndOfTheTrack();
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.currentTrackIndex != 2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());
    }

    @Test
    public void optionsRefreshAndGoToCurrent() throws Exception {
        Podcast8919 activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // While refreshing, the refresh item carries an action view. It is gone once the started
        // services have run, and the playlist status then reads SAVED.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistLoadStatus.SAVED, Podcast8919_PlaylistManager.getStatus(activity));


        // Before anything plays there is no current track, so the option only shows a toast. Once
        // play starts row 0, the same option opens the episode screen with TRACK_INDEX 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.play).performClick();
        host.runStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }
}
