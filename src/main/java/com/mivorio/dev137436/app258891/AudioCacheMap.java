/*
 * Keeps one cache entry per id (downloaded flag, progress, state, path) in a hash map and
 * implements CacheStore over it. Reads go through getItem and never add an entry, while every
 * setter goes through hold, which creates the entry on its first write. write and read fix one
 * binary layout. writeToParcel and CREATOR reuse that layout by wrapping it in a byte array, so
 * the file and the Parcel carry the same bytes. A listener, when set, hears the state changes made
 * through setStatus.
 */
package com.mivorio.dev137436.app258891;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app258891.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory. It is written to a file, and sent between the services, in the
 * form that write and read give it.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /**
     * Returns the stored entry for id, or creates and stores a fresh CacheItem when there is none,
     * so a setter on an unknown id adds that id.
     */
    private CacheItem hold(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // An unknown id yields CacheItem.empty() without storing it, so hasItem stays false after
        // a read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    @Override
    public boolean isDownloaded(String id) {
        return getItem(id).downloaded;
    }

    @Override
    public void setDownloaded(String id, boolean isDownloaded) {
        hold(id).downloaded = isDownloaded;
    }

    @Override
    public int getProgress(String id) {
        return getItem(id).progress;
    }

    @Override
    public void setProgress(String id, int progress) {
        hold(id).progress = progress;
    }

    @Override
    public CacheState getStatus(String id) {
        return getItem(id).status;
    }

    /** The listener hears the new state only when it differs from the old one. */
    @Override
    public void setStatus(String id, CacheState status) {
        CacheItem item = hold(id);
        // The old state is read before the write so that a repeated setStatus with the same state
        // stays silent; a missing entry is still created.
        CacheState old = item.status;
        item.status = status;
        if (old != status && listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    @Override
    public void setProgressStatus(String id, int progress, CacheState status) {
        // Progress is stored first, so a listener fired by the state change already sees the new
        // progress.
        setProgress(id, progress);
        setStatus(id, status);
    }

    @Override
    public String getPath(String id) {
        return getItem(id).path;
    }

    @Override
    public void setPath(String id, String path) {
        hold(id).path = path;
    }

    @Override
    public String getFileName(String id) {
        return new File(getPath(id)).getName();
    }

    /** The uri's hash keeps apart files of the same name at different uris. */
    @Override
    public String createPath(String uri) {
        // For example, two uris that both end in /ep1.mp3 get different hex prefixes before
        // _ep1.mp3 unless their hash codes collide.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getAudioCacheDir(), name).getPath();
    }

    @Override
    public String getAudioCacheDir() {
        // The directory is the audio subdirectory of the app's private files directory.
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Layout: the entry count as an int, then for each entry its id, downloaded flag, progress,
     * state name and path, in that order, which read must consume identically. HashMap iteration
     * order varies, and read does not depend on it because entries are keyed by id. writeUTF
     * throws UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
        }
    }

    /** Throws IOException, or IllegalArgumentException for an unknown state, on a damaged map. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A repeated id in the stream lands on the
        // same entry, and the later values win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.hold(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors travel in the Parcel, only a byte array.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream itself does not fail, so an IOException here comes from
            // writeUTF's length limit. It is rethrown unchecked because writeToParcel cannot throw
            // it.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reverses writeToParcel. An IllegalArgumentException from an unknown state name
                // is not caught here and propagates as it is.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
