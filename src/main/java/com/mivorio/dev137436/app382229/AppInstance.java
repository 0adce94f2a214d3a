/*
 * Holder's static field creates the sole instance when Holder is first used; the private
 * constructor blocks any other instance.
 */
package com.mivorio.dev137436.app382229;

/**
 * Holds the single instance.
 */

public final class AppInstance {

    static final class Holder {
        public static final AppInstance INSTANCE = new AppInstance();
    }

    private AppInstance() {}

}
