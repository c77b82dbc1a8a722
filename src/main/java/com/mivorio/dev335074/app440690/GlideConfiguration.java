/*
 * Sets Glide's global options through its module hook so that decoded bitmaps favor the 32-bit
 * ARGB_8888 pixel format.
 */
package com.mivorio.dev335074.app440690;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Force Glide to stop using RGB565
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Empty, so Glide keeps its default loaders and components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
