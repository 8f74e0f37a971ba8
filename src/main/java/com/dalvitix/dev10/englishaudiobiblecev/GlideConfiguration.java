package com.dalvitix.dev10.englishaudiobiblecev;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers 32-bit ARGB over lower-color formats.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
