package com.mivorio.dev335074.app440690;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Force Glide to stop using RGB565
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 keeps alpha and uses 4 bytes per pixel, twice RGB565.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
