/*
 * Tests the radio list screen, which setUp builds afresh for each test together with a Host whose
 * started services run right away. rows() lays out the list so its rows exist, text(id) reads one
 * of the screen's TextViews, and tap checks the toast a control shows. Playback checks read
 * host.audio after host.runStartedServices(), and menu options go to onOptionsItemSelected as
 * RoboMenuItem objects.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The radio screen as a user meets it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private Host host;
    /**
     * The activity under test, set up anew for each test.
     */
    private Radio84291 radio;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerMedia();
        host = new Host();
        radio = Robolectric.buildActivity(Radio84291.class).setup().get();
        host.runStartedServices();
    }

    private RecyclerView rows() {
        RecyclerView recycler = radio.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Layout in a fixed box is what makes the RecyclerView create the child rows that
        // getChildAt reads.
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStationsFromItsArrays() {
        assertEquals("Radio", ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView recycler = rows();
        // Two stations come from the screen's arrays, and unlike the podcast screen there is no
        // refresh item.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Mivorio Radio", ((TextView) recycler.getChildAt(0).findViewById(R.id.item_title)).getText());
        assertNull(((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // one control row, in the toolbar's colour
        assertEquals(View.GONE, radio.findViewById(R.id.buttons).getVisibility());
        // Compares the two ColorDrawable colours. The casts throw, failing the test, if either
        // background is not a plain colour.
        assertEquals(((ColorDrawable) radio.findViewById(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) radio.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingTheStreamPlaysItAndTheControlsAct() throws Exception {
        rows().getChildAt(0).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        assertEquals(3, host.audio.getPlayerType());
        assertEquals("Mivorio Radio", text(R.id.track_title));
        // Two seconds of main looper time let the elapsed-time text move past 0:00 while the
        // stream plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!"0:00".equals(text(R.id.time_current)));

        radio.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPaused());
        // After pause the play button is visible again, and tapping it resumes. Stop then leaves
        // the track title as an empty string.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        radio.findViewById(R.id.stop).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    private void tap(int id, int toast) {
        radio.findViewById(id).performClick();
        assertEquals(radio.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatToggleWithTheirToasts() {
        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.audio.getPlayOrder());
        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, host.audio.getPlayOrder());
        tap(R.id.indicator_repeat, R.string.repeating_current_song);
        tap(R.id.indicator_repeat, R.string.repeating_all_songs);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        tap(R.id.indicator_repeat, R.string.repeat_is_off);
        // The repeat_mode_single option sets ONE_TRACK directly, even though the indicator had
        // just been turned off.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        // Nothing has played in this test, so going to the current track only shows the
        // no_current_track toast.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuOffersTrackInfo() {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        radio.onItemContextMenu(menu, 1);
        assertEquals("Station jingle", menu.getHeaderTitle().toString());
        // Row 1's menu holds a single entry, of group 6, the group that TrackInfoTest picks for
        // track info.
        assertEquals(1, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());
    }
}
