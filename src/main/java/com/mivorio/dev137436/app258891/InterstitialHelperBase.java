/*
 * Runs a caller's action around an interstitial ad, with the timing chosen by the subclass's ad
 * type: before showing, after showing, on close, or on close or failure. show stores the action,
 * and runPendingAction clears it after running, so each stored action runs at most once, whichever
 * trigger fires first. Static fields and a broadcast receiver capture the current audio item when
 * playback pauses while resumeAfterAd is set.
 */
package com.mivorio.dev137436.app258891;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  static Context appContext;
  protected abstract boolean isReady();
  protected abstract int getAdType();
  protected abstract boolean isAdAvailable(Activity activity);
  protected abstract boolean showAd(Activity activity);
  boolean enabled = true;

  static boolean resumeAfterAd = false;
  static boolean adPending = false;
  static AudioItem resumeItem = null;
  /**
   * Registers only once; further calls while a receiver exists do nothing.
   */
  static void registerAudioReceiver(Context context) {
    if(audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app258891.broadcast.STATE_CHANGED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioReceiver, intentFilter);
    }
  }

  static void unregisterAudioReceiver(Context context) {
    if(audioReceiver != null) {
      // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
      // logged, and the reference is cleared anyway so a fresh registration can follow.
      try {
        context.unregisterReceiver(audioReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      audioReceiver = null;
    }
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "com.mivorio.dev137436.app258891.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String stringState = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.STATE");
        // The STATE extra must be the exact name of a PlaybackState constant, or valueOf throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
        switch (state) {
          case Paused:
            // Only the first pause after resumeAfterAd is set captures the item, because the flag
            // is cleared here.
            if(resumeAfterAd) {
              resumeItem = intent.getParcelableExtra("com.mivorio.dev137436.app258891.extra.CURRENT_ITEM");
              resumeAfterAd = false;
             }
            break;
          default:
            break;
        }
      }
    }
  }

  private static AudioServiceReceiver audioReceiver;
  private Runnable pendingAction;

  /**
   * Returns what showAd reported. RUN_BEFORE_SHOW runs the action first; a failed showAd or
   * RUN_AFTER_SHOW runs it right after; other types wait for onAdClosed or onAdFailed.
   */
  public final boolean show(Activity activity, Runnable action) {
    pendingAction = action;
    if(getAdType() == AdState.RUN_BEFORE_SHOW) {
      runPendingAction();
      AdBanner.onInterstitialEvent();
    }

    boolean showad = showAd(activity);

    if(!showad || getAdType() == AdState.RUN_AFTER_SHOW) {
      runPendingAction();
      AdBanner.onInterstitialEvent();
    }

    return showad;
  }

  protected void onAdStarted(Activity activity) {
  }

  protected final void onAdClosed() {
    // Both close-based types run the action here, and the banner is notified whatever the type.
    if(getAdType() == AdState.RUN_ON_CLOSE || getAdType() == AdState.RUN_ON_CLOSE_OR_FAIL) {
      runPendingAction();
    }
    AdBanner.onInterstitialEvent();
  }

  protected final void onAdFailed() {
    if(getAdType() == AdState.RUN_ON_CLOSE_OR_FAIL) {
      runPendingAction();
    }
    AdBanner.onInterstitialEvent();
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }
}
