package com.mivorio.dev137436.app258891;

/**
 * The places in the screens where an ad may be set up.
 */
final class AdConfig {
    enum AdConfigEntry {
        CONTENT
    }

    private AdConfig() {
    }
}
