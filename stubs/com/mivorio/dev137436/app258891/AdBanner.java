// Stand-in for the ad service's banner, which is not rebuilt here: it shows no ad, so the
// screens' ad layouts stay empty.
package com.mivorio.dev137436.app258891;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

final class AdBanner {
    private AdBanner() {
    }

    static void init(Application application) {
    }

    static void show(Activity activity, LinearLayout adLayout) {
    }

    static void setup(Activity activity, LinearLayout adLayout, AdConfig.AdConfigEntry entry) {
    }

    static void onInterstitialEvent() {
    }
}
