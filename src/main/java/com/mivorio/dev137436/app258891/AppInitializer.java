package com.mivorio.dev137436.app258891;

import android.app.Activity;

/**
 * Application-wide work tied to the screens' life cycles.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    /**
     * When the last screen of the task finishes, the interstitial's audio receiver is released.
     */
    static void onActivityStopped(Activity activity) {
        if (activity.isFinishing() && activity.isTaskRoot()) {
            InterstitialHelperBase.unregisterAudioReceiver(activity.getApplicationContext());
        }
    }
}
