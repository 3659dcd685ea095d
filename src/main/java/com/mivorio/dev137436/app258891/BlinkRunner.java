package com.mivorio.dev137436.app258891;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval on the main thread while running is set. Its owner posts task
 * once to start and removes it to stop.
 */
final class BlinkRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;
    boolean running;

    BlinkRunner(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
