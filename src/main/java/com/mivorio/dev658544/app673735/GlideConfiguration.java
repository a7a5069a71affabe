package com.mivorio.dev658544.app673735;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Its only effect on the GlideBuilder is assigning PREFER_ARGB_8888 to g.
 */
public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
