package com.mivorio.dev137436.app382229;

/** The kinds of listener a list screen is for its status and error reports. */
public final class StatusCallbacks {

    private StatusCallbacks() {
    }

    public interface StatusListener {
    }

    public interface ErrorListener {
    }
}
