package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.media.AudioManager;

/** Simplified control of audio focus acquisition and notification */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener mediaFocusListener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = mediaFocusListener;
    }

    /** Requests focus on the music stream; returns whether it was granted. */
    public final boolean requestFocus(int durationHint) {
        // Asks for focus on STREAM_MUSIC; durationHint is passed to the system unchanged.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Changes arriving with no listener are ignored.
        if (listener == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Both permanent and transient loss are reported the same way, as loss without
            // ducking.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Focus lost without permission to duck
                listener.onFocusLost(false);
                break;
            // Other focus codes fall through the switch and are ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Focus lost for a short time, playing at a lower volume is allowed
                listener.onFocusLost(true);
                break;
        }

    }
}
