package com.mivorio.dev137436.app258891;

import com.mivorio.dev137436.app258891.CacheItem.CacheState;

/**
 * The audio cache, keyed by each item's uri. Setters add the item when it is not held yet.
 */
interface CacheStore {
    interface StatusListener {
        void onStatusChanged(String id, CacheState status);
    }

    CacheItem getItem(String id);

    boolean hasItem(String id);

    boolean isDownloaded(String id);

    void setDownloaded(String id, boolean isDownloaded);

    int getProgress(String id);

    void setProgress(String id, int progress);

    CacheState getStatus(String id);

    void setStatus(String id, CacheState status);

    void setProgressStatus(String id, int progress, CacheState status);

    String getPath(String id);

    void setPath(String id, String path);

    String getFileName(String id);

    /** The path in the cache directory for the file of this uri. */
    String createPath(String fileName);

    String getAudioCacheDir();

    /** Hears every change of an item's state. */
    void setListener(StatusListener listener);
}
