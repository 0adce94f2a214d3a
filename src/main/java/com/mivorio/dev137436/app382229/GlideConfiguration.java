package com.mivorio.dev137436.app382229;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decodes images at full 32-bit colour instead of the lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
