/*
 * Handles metadata loaded for one AudioItem. It closes dialog 3 and cancels the pending track-info
 * request. It copies the title and description from the item and the artist, album and year from
 * the metadata into the activity's trackInfo fields, then sets showingTrackInfo and shows dialog
 * 2.
 */
package com.mivorio.dev137436.app258891;

final class Podcast4900TrackInfoLoadedListener implements MetadataListener {
    final Podcast4900 podcast;
    final AudioItem item;

    Podcast4900TrackInfoLoadedListener(Podcast4900 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        this.podcast.removeDialog(3);
        Podcast4900.cancelTrackInfoRequest(this.podcast);

        this.podcast.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with empty artist, album and year.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;

        Podcast4900.blankMissingTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast4900.removeTrackInfoDialog(this.podcast);
        this.podcast.showDialog(2);
    }
}
