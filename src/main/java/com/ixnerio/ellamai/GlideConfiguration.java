package com.ixnerio.ellamai;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB_8888 decoding, which keeps alpha and colour depth at the cost of
        // memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
