package com.mivorio.dev137436.app258891;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its first
 * draw; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
