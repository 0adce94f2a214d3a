package com.mivorio.dev137436.app382229;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Whether the device can download now, and whether the cache storage can be used. */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isStorageAvailable() {
        return StorageUtils.isExternalStorageAvailable();
    }

    /** Queued downloads are started in the background while a network is up. */
    public static boolean isAutoDownloadAllowed() {
        return isAvailable();
    }
}
