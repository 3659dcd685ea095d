package com.mivorio.dev137436.app258891;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; each is null when the file has none.
 */
final class AudioMetadata {
    String artist;
    String album;
    String year;

    /** Reads a file's tags; null when the file can't be read. */
    static AudioMetadata read(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            AudioMetadata metadata = new AudioMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
