package com.mivorio.dev137436.app382229;

/** The largest bitmap the display's canvas takes, as MaxTextureSizeLinearLayout measured it. */
public final class MaxTextureSize {
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private MaxTextureSize() {
    }
}
