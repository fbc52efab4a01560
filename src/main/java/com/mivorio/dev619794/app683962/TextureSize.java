package com.mivorio.dev619794.app683962;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw; 0 until then.
 */
final class TextureSize {

    static int maxWidth;
    static int maxHeight;
}
