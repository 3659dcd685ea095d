/*
 * Passes a TrackInfoRequest's results for one AudioItem back to a Podcast4900 activity. Received
 * track info goes, with the item, to Podcast4900.showReceivedTrackInfo, and status messages may be
 * kept in the activity's trackInfoStatusMessage field.
 */
package com.mivorio.dev137436.app258891;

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
        // Only the no-info and error statuses store the message; every other status is ignored.
        switch (status) {
            case TrackInfoRequest.STATUS_NO_INFO:
            case TrackInfoRequest.STATUS_ERROR:
                // A later no-info or error message overwrites an earlier one, so only the most
                // recent is kept.
                podcast.trackInfoStatusMessage = message;
                break;
        }
    }
}
