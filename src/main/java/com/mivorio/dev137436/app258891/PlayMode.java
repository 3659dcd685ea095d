package com.mivorio.dev137436.app258891;

/**
 * How an episode that isn't downloaded is played: streamed, or downloaded first.
 */
enum PlayMode {
    STREAM, DOWNLOAD
}
