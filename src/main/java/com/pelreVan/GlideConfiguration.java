package com.pelreVan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode images as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Only a preference; decoding may still use another format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
