// Stand-in for the ad service's interstitial, which is not rebuilt here: there is never an ad to
// show, so InterstitialHelperBase.show runs the pending action at once.
package com.mivorio.dev137436.app258891;

import android.app.Activity;

final class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected int getAdType() {
        return AdState.RUN_ON_CLOSE_OR_FAIL;
    }

    @Override
    protected boolean isAdAvailable(Activity activity) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
