/*
 * Configures Glide by assigning the PREFER_ARGB_8888 decode format to builder.g inside
 * a(GlideBuilder).
 */
package com.mivorio.dev385961.app363563;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

// Glide image loader configuration
public class GlideConfiguration implements a {

    public GlideConfiguration() {
    }

    @Override
    public void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
