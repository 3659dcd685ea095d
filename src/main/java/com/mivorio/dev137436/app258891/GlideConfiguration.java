package com.mivorio.dev137436.app258891;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favours 32-bit bitmaps with alpha over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
