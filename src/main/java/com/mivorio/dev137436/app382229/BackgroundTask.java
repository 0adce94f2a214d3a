package com.mivorio.dev137436.app382229;

/** A track-info lookup running in the background, which the screen can cancel. */
public interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
