/*
 * Configures Glide by setting the PREFER_ARGB_8888 decode format on the builder inside
 * applyOptions(Context, GlideBuilder).
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Glide image loader configuration
public class GlideConfiguration implements GlideModule {

    public GlideConfiguration() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
