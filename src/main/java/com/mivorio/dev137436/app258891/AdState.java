package com.mivorio.dev137436.app258891;

/**
 * When an interstitial runs its pending action, as returned by InterstitialHelperBase.getAdType.
 */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_CLOSE = 2;
    static final int RUN_ON_CLOSE_OR_FAIL = 3;

    private AdState() {
    }
}
