/*
 * Runnable that removes dialog 3 from the given Podcast4900 activity and shows a long toast from
 * the unable_to_get_track_info string resource.
 */
package com.mivorio.dev137436.app258891;

import android.widget.Toast;

final class Podcast4900TrackInfoFailedRunnable implements Runnable {
    final Podcast4900 podcast;

    Podcast4900TrackInfoFailedRunnable(Podcast4900 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
