/*
 * Exercises the playlist model and the podcast playlist manager service. Playlists are built from
 * resource arrays or expanded from a feed on the stub server. The manager is driven one intent at
 * a time through handleIntent, and results are read back from the broadcasts it sent and from its
 * static current playlist. Because that current playlist is static state shared between calls,
 * tests set it before EXPAND or SAVE and clear it before checking a LOAD. Later tests cover stale
 * and missing saved files, failed and cancelled expansion, and walking a playlist by repeat mode
 * and play order.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubHttpServer;

/** Playlists: built from the arrays, expanded from the stub feed, saved, loaded, walked through. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names; "action." or "broadcast." plus a name
     * follows it.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app382229.Podcast8919.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and writes, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app382229.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // Feeds are fetched over HTTP, so the stub server must be up; startServer starts it only
        // if none is running yet, however many classes call it.
        Host.startServer();
    }

    /** The playlist the podcast screen hands the manager before it expands it. */
    private Playlist podcastTemplate() {
        // The name doubles as the asset folder: a loaded playlist reports it back in assetFolder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Podcast8919/podcast_playlist_382229_137436_8919";
        expander.activityClassName = "com.mivorio.dev137436.app382229.Podcast8919_Episode";
        return expander.build();
    }

    /**
     * Every request carries the save file name and the podcast's four resource arrays;
     * SAVE_AFTER_EXPANDING makes EXPAND also save, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private Intent request(String action) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Podcast8919_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Podcast8919_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast8919_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast8919_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast8919_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast8919_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private List<Intent> handle(Intent intent) {
        // Runs the service's handler synchronously on the test thread.
        Robolectric.buildIntentService(Podcast8919_PlaylistManager.class, intent).create().handleIntent();
        // Returns every broadcast the application has sent in this test so far, not just this
        // call's, which is why last() is needed.
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Picks the latest broadcast with the given name, or null when there is none, so matches from
     * earlier handle calls are passed over.
     */
    private static Intent last(List<Intent> broadcasts, String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((MANAGER + "broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void radioPlaylistIsBuiltFromItsArrays() {
        // The radio arrays are not expandable, so the playlist is built straight from them: a live
        // stream, then an asset.
        assertFalse(Playlist.isExpandable(app, R.array.Radio84291_track_types, R.array.Radio84291_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio84291_track_files,
                R.array.Radio84291_track_titles, R.array.Radio84291_track_descriptions, R.array.Radio84291_track_types).build();
        assertEquals(2, playlist.size());
        assertEquals("http://localhost:18080/radio/stream", playlist.getUri(0));
        assertTrue(playlist.getItem(0).isLiveStream());
        assertEquals("Station jingle", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());
    }

    @Test
    public void podcastFeedIsExpandedSavedAndLoadedBack() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast8919_track_types, R.array.Podcast8919_track_files));
        // The template set here is what EXPAND replaces with the feed's items.
        Podcast8919_PlaylistManager.setCurrentPlaylist(podcastTemplate());
        List<Intent> broadcasts = handle(request("EXPAND"));
        assertTrue(last(broadcasts, "PLAYLIST_EXPANDED") != null);
        assertTrue(last(broadcasts, "PLAYLIST_SAVED") != null);
        assertEquals(PlaylistLoadStatus.SAVED, Podcast8919_PlaylistManager.getStatus(app));

        Playlist expanded = Podcast8919_PlaylistManager.getCurrentPlaylist();
        // Three items, with the asset welcome.wav at index 2 after the feed's episodes.
        assertEquals(3, expanded.size());
        AudioItem episode = expanded.getItem(0);
        assertEquals("Episode 2: Second steps", episode.title);
        assertEquals("http://localhost:18080/podcast/episode2.wav", episode.uri);
        assertEquals("Ann Host", episode.author);
        assertEquals("Going further", episode.subtitle);
        assertEquals("Tue, 15 Dec 2026 09:00:00 GMT", episode.pubDate);
        // Feed durations are kept in seconds: 3723 here is what the episode screen shows as
        // 1:02:03.
        assertEquals(3723, episode.duration);
        assertEquals(245, expanded.getItem(1).duration);
        assertTrue(episode.isDownloadable());
        assertEquals("welcome.wav", expanded.getUri(2));

        // Repeat mode, play order and current index are changed before saving, so the load must
        // bring each of them back.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.playOrder = Playlist.PlayOrder.SHUFFLE;
        expanded.setCurrentIndex(1);
        handle(request("SAVE"));
        // Cleared so that the playlist checked next can only have come from the file.
        Podcast8919_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = handle(request("LOAD"));
        assertTrue(last(broadcasts, "PLAYLIST_LOADED") != null);
        // A file loaded back soon after saving reads FRESH, not SAVED.
        assertEquals(PlaylistLoadStatus.FRESH, Podcast8919_PlaylistManager.getStatus(app));
        Playlist loaded = Podcast8919_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals("Podcast8919/podcast_playlist_382229_137436_8919", loaded.assetFolder);
        AudioItem again = loaded.getItem(0);
        assertTrue(again.isSameAs(episode));
        // One string compares six fields at once; losing any of them in the JSON round trip
        // changes it.
        assertEquals(episode.title + episode.description + episode.pubDate + episode.author + episode.subtitle + episode.duration,
                again.title + again.description + again.pubDate + again.author + again.subtitle + again.duration);
    }

    @Test
    public void savedPlaylistIsNotLoadedWhenStaleOrMissing() {
        Intent load = request("LOAD");
        // Before anything is saved, LOAD answers with status NOT_FOUND.
        Intent notLoaded = last(handle(load), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Podcast8919_PlaylistManager.setCurrentPlaylist(podcastTemplate());
        handle(request("SAVE"));
        File saved = app.getFileStreamPath("Podcast8919_playlist.json");
        // Backdates the file by two days (2 × 86400000 ms), after which LOAD calls it STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        notLoaded = last(handle(load), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist expand(String feed) {
        // Built without a context, straight from arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        return expander.expand(new String[]{feed}, new String[]{"t"}, new String[]{"d"}, new String[]{"PODCAST_FEED"}).build();
    }

    @Test
    public void feedThatCantBeHadOrHasNoChannelFailsTheExpansion() throws Exception {
        // A feed URL the stub server has no file for gives null rather than a playlist.
        assertNull(expand("http://localhost:18080/podcast/missing.xml"));
        // a well-formed XHTML page where the feed should be
        File root = Files.createTempDirectory("www").toFile();
        Files.write(new File(root, "page.xml").toPath(), ("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>Moved</title></head><body><p>The feed has moved.</p></body></html>").getBytes("UTF-8"));
        // A second server with its own port and directory, so the shared one at
        // StubHttpServer.PORT is untouched; it is stopped in finally even when the assertion
        // fails.
        StubHttpServer page = StubHttpServer.start(root, StubHttpServer.PORT + 1);
        try {
            // The page parses as XML but has no channel, so expansion returns null.
            assertNull(expand("http://localhost:" + (StubHttpServer.PORT + 1) + "/page.xml"));
        } finally {
            page.stop();
        }
    }

    @Test
    public void entryThatIsNoFeedReportsErrorExpandingAndKeepsTheSavedCopy() {
        Podcast8919_PlaylistManager.setCurrentPlaylist(podcastTemplate());
        handle(request("SAVE"));
        File saved = app.getFileStreamPath("Podcast8919_playlist.json");
        // A fixed timestamp, checked at the end to show the saved file was not rewritten.
        assertTrue(saved.setLastModified(1000000000000L));
        // the radio stream in place of the feed: an answer that is no RSS
        Intent expand = request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio84291_track_files);
        Intent error = last(handle(expand), "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(last(shadowOf(app).getBroadcastIntents(), "PLAYLIST_EXPANDED"));
        assertEquals(1000000000000L, saved.lastModified());
    }

    @Test
    public void cancelStopsAnExpansion() {
        Podcast8919_PlaylistManager.setCurrentPlaylist(podcastTemplate());
        // Built without handing it an intent, so onStartCommand and onHandleIntent can be called
        // one at a time.
        Podcast8919_PlaylistManager manager = Robolectric.buildIntentService(Podcast8919_PlaylistManager.class).create().get();
        // The cancel is delivered first, through onStartCommand, so it is already recorded when
        // the expansion runs.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(request("EXPAND"));
        boolean cancelled = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Any broadcast with status CANCELLED_EXPANDING will do; it need not be the last one.
            cancelled |= "CANCELLED_EXPANDING".equals(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertTrue(cancelled);
        assertNull(last(shadowOf(app).getBroadcastIntents(), "PLAYLIST_EXPANDED"));
    }

    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Three asset items with URIs a, b and c at indexes 0 to 2.
        expander.expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"});
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndOrder() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // at the end: automatic advance stops, a manual one wraps round
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current item, so from 0 it stays 0; a manual advance ignores that
        // and moves to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));
        // previous goes from 1 to 0, and from 0 wraps to 2.
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Shuffle is random, so ten draws check only that each next index is valid and differs
        // from the current one.
        for (int i = 0; i < 10; i++) {
            int current = playlist.getCurrentIndex();
            int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            assertTrue(next != current && playlist.isValidIndex(next));
        }
    }

    @Test
    public void itemsAreFoundByIdentityAndByUri() {
        Playlist playlist = threeTracks();
        AudioItem b = playlist.getItem(1);
        assertEquals(1, playlist.indexOf(b));
        // indexOf matches by identity, so a new item that looks equal is not found, while
        // indexOfUri finds the URI.
        assertEquals(-1, playlist.indexOf(new AudioItem("b", "B", "", AudioItem.Type.ASSET)));
        assertEquals(1, playlist.indexOfUri("b"));
        // areSame compares URI and type but not title.
        assertTrue(AudioItem.areSame(b, new AudioItem("b", "other title", "", AudioItem.Type.ASSET)));
        assertFalse(AudioItem.areSame(b, new AudioItem("b", "B", "", AudioItem.Type.LOCAL_FILE)));
        // An index past the end gives null rather than an exception.
        assertNull(playlist.getItem(3));
    }
}
