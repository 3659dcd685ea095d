package com.mivorio.dev137436.app258891;

/**
 * Passes track info for this item on to the podcast and keeps selected status messages.
 */
final class Podcast4900TrackInfoListener implements TrackInfoRequest.Listener {
    final Podcast4900 podcast;
    final AudioItem item;

    Podcast4900TrackInfoListener(Podcast4900 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        Podcast4900.showReceivedTrackInfo(this.podcast, this.item, trackInfo);
    }

    @Override
    public final void onStatusMessage(String message, int status) {
        // Only statuses -3 and -1 store the message; every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                podcast.trackInfoStatusMessage = message;
                break;
        }
    }
}
