/*
 * Supplies Glide options through the GlideModule callbacks: applyOptions asks for ARGB_8888
 * decoding, and registerComponents adds nothing.
 */
package com.pelreVan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Makes Glide decode images as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its own registered components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
