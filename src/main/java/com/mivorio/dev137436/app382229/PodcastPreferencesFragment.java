/*
 * Builds the podcast preference screen from XML and keeps each list preference's summary showing
 * its chosen entry. The play-mode summary is set whenever the fragment resumes, and later changes
 * are caught by a listener registered only between onResume and onPause, so edits made while the
 * screen is hidden are picked up at the next resume.
 */
package com.mivorio.dev137436.app382229;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Builds the preference screen and then caches the play-mode list preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here because the listener fires only on changes, so this is what shows the stored
        // value each time the screen returns.
        playModePreference.setSummary(playModePreference.getEntry());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Any changed key whose preference is a ListPreference gets its summary refreshed; other
     * preference types, and keys not on this screen where findPreference gives null, fail the
     * instanceof test and are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(
                    ((ListPreference) preference).getEntry());
        }
    }
}
