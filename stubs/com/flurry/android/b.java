/*
 * Stand-in for the Flurry agent's listener, told when a session starts.
 */
package com.flurry.android;

public interface b {
    void a();
}
