package com.mivorio.dev137436.app258891;

/**
 * Hears the tags read from an audio file, or null when they could not be read.
 */
interface MetadataListener {
    void onMetadataLoaded(AudioMetadata metadata);
}
