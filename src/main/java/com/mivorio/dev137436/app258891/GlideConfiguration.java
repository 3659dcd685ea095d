/*
 * Glide module that has bitmaps decoded as ARGB_8888 where possible and registers no extra
 * components.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
