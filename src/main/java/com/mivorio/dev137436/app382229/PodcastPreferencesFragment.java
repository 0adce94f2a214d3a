package com.mivorio.dev137436.app382229;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Builds the preference screen and then caches the play-mode list preference. It must run
     * after super.onCreate or it throws.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);
        boolean changed = false;
        if (preferenceScreen != a_4.c) {
            if (a_4.c != null) {
                a_4.c.l();
            }
            a_4.c = preferenceScreen;
            changed = true;
        }
        if (changed && preferenceScreen != null) {
            b = true;
            // Binding is posted once; the message is not queued again while one is pending.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // A cast error or null result follows if the screen lacks a DEFAULT_PLAY_MODE
        // ListPreference.
        playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // The listener is registered only while the fragment is resumed, matching onResume.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summary on resume, because changes made while paused are not seen by the
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference preference = a(key);
        // Only list preferences get their summary refreshed from the current entry.
        if (preference instanceof ListPreference) {
            preference.a(
                    ((ListPreference) preference).f());
        }
    }
}
