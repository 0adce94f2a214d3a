package com.mivorio.dev137436.app382229;

/** Told by AudioFocusHelper when audio focus comes and goes. */
public interface FocusListener {
    void onFocusGained();

    /** canDuck: playing on at a lower volume is allowed. */
    void onFocusLost(boolean canDuck);
}
