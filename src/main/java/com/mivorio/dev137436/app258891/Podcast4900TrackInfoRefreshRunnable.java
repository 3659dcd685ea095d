/*
 * Runnable that shows dialog 2 for an AudioItem without any fetched metadata. It closes dialog 3,
 * cancels the track-info request, fills the trackInfo fields from the item's title and description
 * with the rest empty, and sets showingTrackInfo.
 */
package com.mivorio.dev137436.app258891;

final class Podcast4900TrackInfoRefreshRunnable implements Runnable {
    final Podcast4900 podcast;
    final AudioItem item;

    Podcast4900TrackInfoRefreshRunnable(Podcast4900 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast4900.cancelTrackInfoRequest(this.podcast);

        // Here the old track-info dialog is removed before the fields are refilled; the loaded
        // listener removes it after.
        Podcast4900.removeTrackInfoDialog(this.podcast);

        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;

        Podcast4900.blankMissingTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
