package com.mivorio.dev137436.app258891;

/**
 * What a Shoutcast-style stream server says of its stream in its icy-* response headers; each
 * is null when the server leaves it out.
 */
final class TrackInfo {
    final String name;
    final String genre;
    final String bitrate;

    TrackInfo(String name, String genre, String bitrate) {
        this.name = name;
        this.genre = genre;
        this.bitrate = bitrate;
    }

    boolean isEmpty() {
        return name == null && genre == null && bitrate == null;
    }

    /** The given parts, joined by " - ". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {name, genre, bitrate != null ? bitrate + " kbps" : null}) {
            if (part != null) {
                text.append(text.length() > 0 ? " - " : "").append(part);
            }
        }
        return text.toString();
    }
}
