package com.mivorio.dev619794.app683962;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
   @Override
   public final void a(f_2 options) {
      // Decode images at full 32-bit ARGB, which keeps alpha and colour depth at the cost of more
      // memory per pixel.
      options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }

}
