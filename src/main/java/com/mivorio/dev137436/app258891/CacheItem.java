package com.mivorio.dev137436.app258891;

import android.content.Context;

/**
 * What the audio cache knows of one uri: whether its file is downloaded, where it lies, the
 * listening progress and the item's state.
 */
final class CacheItem {
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /** The label shown for this state, from R.array.cache_state_labels. */
        String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    boolean downloaded;
    int progress;
    CacheState status = CacheState.NONE;
    String path = "";

    /** An item for a uri that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
