/*
 * Shows the podcast settings screen by hosting PodcastPreferencesFragment under a toolbar with an
 * up arrow, and exposes the saved default playback mode to other code through a static reader.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences and maps the stored name back to
     * a PlaybackMode; STREAM is used when nothing has been saved.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playbackMode = PlaybackMode.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            playbackMode = PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return playbackMode;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace is used rather than add, so a recreated activity ends up with one fragment in
        // the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only if the layout has one; the setup below is
		// skipped when no action bar exists at all.
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();

			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The up arrow closes this screen rather than navigating to a parent activity.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// AdHelper is told each time this screen stops.
		AdHelper.onActivityStopped(this);
	}
}
