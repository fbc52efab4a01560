/* Stand-in for Glide's GlideModule, under its shrunk name: a module applies its options to the
   builder it is handed. */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
