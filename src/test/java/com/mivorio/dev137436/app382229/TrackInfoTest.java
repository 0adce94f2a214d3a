/*
 * Checks the track info dialog that the podcast and radio screens open from a row menu.
 * askTrackInfo builds the row's context menu and selects its group-6 entry. The lookup then runs
 * as an async task, so each test calls Host.idle() before reading ShadowDialog.getLatestDialog().
 * Tags come from ShadowMediaMetadataRetriever, registered per data source: assets by the offset
 * key set in setUp, remote files by URL.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog of the two list screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // an asset is known by where it starts in the app's package, whichever descriptor reads it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** Picks "track info" from the row's menu. */
    private static void askTrackInfo(MivorioActivity activity, PlaylistAdapter.ItemContextMenuListener list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.onItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden section reads as null, so assertEquals(null, ...) checks that the dialog left
        // it out.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private Podcast8919 podcast() throws Exception {
        ActivityController<Podcast8919> controller = Robolectric.buildActivity(Podcast8919.class).setup();
        host.runStartedServices();
        return controller.get();
    }

    @Test
    public void assetEpisodeShowsItsTags() throws Exception {
        Podcast8919 activity = podcast();
        AssetFileDescriptor asset = activity.getAssets().openFd("Podcast8919/podcast_playlist_382229_137436_8919/welcome.wav");
        // Registers metadata under the key the transform yields for welcome.wav's start offset in
        // the package.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Welcome");
        // Row 2 is that asset episode. Year and status page stay hidden because nothing supplied
        // them.
        askTrackInfo(activity, activity, 2);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome episode", section(dialog, R.id.title_text));
        assertEquals("Ann Host", section(dialog, R.id.artist_text));
        assertEquals("Welcome", section(dialog, R.id.album_text));
        assertEquals(null, section(dialog, R.id.year_text));
        assertEquals(null, section(dialog, R.id.shoutcast_text));
        assertEquals("A short welcome that ships with the app", section(dialog, R.id.description_text));
    }

    @Test
    public void feedEpisodeShowsTheTagsOfItsRemoteFile() throws Exception {
        // The remote episode is keyed by its URL with an empty header map, and row 1 is that
        // episode.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18080/podcast/episode1.wav", new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast8919 activity = podcast();
        askTrackInfo(activity, activity, 1);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Episode 1: First steps", section(dialog, R.id.title_text));
        assertEquals("2026", section(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsServersStatusAndSurvivesARotation() throws Exception {
        ActivityController<Radio84291> controller = Robolectric.buildActivity(Radio84291.class).setup();
        Radio84291 radio = controller.get();
        askTrackInfo(radio, radio, 0);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lines are joined with the platform line separator, with a blank line between the station
        // name and the now-playing text.
        String separator = System.getProperty("line.separator");
        assertEquals("Mivorio Radio" + separator + separator + "Stub Artist - Stub Song", section(dialog, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 7 (5 unique)" + separator + "Peak listeners: 12" + separator
                + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));

        // recreate() destroys and rebuilds the activity. The new instance still reports the dialog
        // as showing and keeps the title text.
        radio = controller.recreate().get();
        Host.idle();
        assertTrue(radio.showingTrackInfo);
        assertEquals("Mivorio Radio" + separator + separator + "Stub Artist - Stub Song", radio.trackInfoTitle);
    }

    @Test
    public void streamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        Radio84291 radio = Robolectric.buildActivity(Radio84291.class).setup().get();
        radio.onItemContextMenu(new ContextMenuBuilder(radio), 0);
        AudioItem stream = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0);
        // Pointing the item at port 1 on localhost makes the status request fail. The activity
        // records that URI in lastBadHtml and shows the title alone.
        stream.uri = "http://localhost:1/stream";
        askTrackInfo(radio, radio, 0);
        Host.idle();
        assertEquals("http://localhost:1/stream", radio.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mivorio Radio", section(dialog, R.id.title_text));
        assertEquals(null, section(dialog, R.id.shoutcast_text));

        // After the dialog is removed, asking again starts no lookup task for a URI already
        // recorded as bad. The dialog still appears with the title.
        radio.removeDialog(2);
        askTrackInfo(radio, radio, 0);
        assertTrue(radio.trackInfoTask == null);
        Host.idle();
        assertEquals("Mivorio Radio", section(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Podcast8919 activity = podcast();
        // the lookup is still under way when the user cancels
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        askTrackInfo(activity, activity, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        progress.cancel();
        Host.idle();
        // Cancelling clears the task and the pending item and stops the track info state, and no
        // result dialog replaces the progress dialog.
        assertFalse(activity.showingTrackInfo);
        assertTrue(activity.trackInfoTask == null && activity.pendingTrackItem == null);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
