/*
 * Opens the preferences activity and finds the fragment's DEFAULT_PLAY_MODE list preference. It
 * checks that the summary and PodcastPreferences.getDefaultPlayMode both follow the stored value,
 * starting from STREAM, and that the toolbar's home item finishes the activity.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeIsChosenShownAndReadBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no value set, the summary shows Stream and the read-back mode is STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Setting the enum's name as the value changes both the summary text and what
        // getDefaultPlayMode returns.
        playMode.setValue(PlaybackMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the toolbar's up item, and selecting it finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
