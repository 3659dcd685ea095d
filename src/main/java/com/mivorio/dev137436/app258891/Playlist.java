/*
 * Holds one podcast's tracks, its metadata and a current index into the tracks. A playlist is made
 * in one of two ways: Builder fills it from parallel resource arrays, or PlaylistFile.read
 * restores it from a private app file. PlaylistFile.write saves it to a stream in the same layout
 * that read expects. Both helpers keep a volatile state, so that cancel(), or setting CANCELLED,
 * can stop a long fill or read between items.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks, with the track being played and its playback state. Its episodes are shown
 * by the screen named activityClassName, "&lt;id&gt;_Episode" in the app's package.
 */
final class Playlist {
    final String id;
    final String title;
    String author;
    String imageUrl;
    String description;
    String link;
    String activityClassName;
    String activityClassNameFragment;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is chosen, so getCurrentItem then returns null; setCurrentIndex does no
     * range check, and getItem turns any out-of-range index into null.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // Until the file constructor adds the package prefix, the class name is only the bare
        // fragment; for id "p1" it is "p1_Episode", and later "<package>.p1_Episode".
        activityClassNameFragment = id + "_Episode";
        activityClassName = activityClassNameFragment;
    }

    /** The playlist that a file has read. */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        author = file.playlist.author;
        imageUrl = file.playlist.imageUrl;
        description = file.playlist.description;
        link = file.playlist.link;
        items.addAll(file.playlist.items);
        activityClassName = context.getPackageName() + "." + activityClassNameFragment;
    }

    /** The item at index, or null when there is none. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    int size() {
        return items.size();
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A playlist kept in a file of the app's, with the time it was written.
     */
    static final class PlaylistFile {
        enum State { NEW, READING, WRITING, COMPLETED, FAILED, CANCELLED }

        /**
         * Every file that write produces starts with this int, and read rejects any file that does
         * not.
         */
        private static final int MAGIC = 0x504c5354;

        /**
         * Volatile so that a cancel set from another thread is seen by the item loop in read.
         */
        volatile State state = State.NEW;
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException and a damaged one another
         * IOException. A cancel stops the read between items.
         */
        void read(Context context, String name) throws IOException {
            state = State.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + name);
                }
                timestamp = in.readLong();
                // The fields come back in the order write wrote them: id, title, author, imageUrl,
                // description, link, then the item count and the items; a field that was null when
                // saved is read back as "".
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.author = in.readUTF();
                read.imageUrl = in.readUTF();
                read.description = in.readUTF();
                read.link = in.readUTF();
                // On cancel the loop stops early, but playlist is still assigned with the items
                // read so far, and the state stays CANCELLED rather than COMPLETED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.items.add(AudioItem.read(in));
                }
                playlist = read;
                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (IOException e) {
                // A missing file fails here too, because FileNotFoundException from openFileInput
                // is an IOException, so the state becomes FAILED in that case as well.
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        void write(DataOutputStream out) throws IOException {
            // The timestamp is stored on this object before anything is written, so it changes
            // even when the write then fails.
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            for (String text : new String[] {playlist.id, playlist.title, playlist.author,
                    playlist.imageUrl, playlist.description, playlist.link}) {
                // writeUTF cannot take null, so a missing field is saved as an empty string.
                out.writeUTF(text != null ? text : "");
            }
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                item.write(out);
            }
        }
    }

    /**
     * Makes a playlist's items from the four arrays of a podcast's resources, index for index.
     */
    static final class Builder {
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        volatile State state = State.PENDING;
        private final Playlist playlist;
        String author;
        String imageUrl;
        String description;
        String link;

        Builder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        Builder addItems(String[] audioUrls, String[] titles, String[] descriptions, String[] types) {
            // Checked first so that a cancel made before this call is not overwritten by RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // audioUrls sets the count, so the other three arrays must be at least as long or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < audioUrls.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(audioUrls[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The metadata is copied only here, so the builder's fields must be set before build
            // is called.
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            state = State.COMPLETED;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
