/*
 * Holds one track's texts and duration and classifies its uri and type for the cache and the
 * player. There are two encodings: write and read use a DataOutput layout, and writeToParcel and
 * CREATOR serve intents. Each pair must list the seven strings in the same order. write turns a
 * null text into "", while the Parcel path carries nulls through.
 */
package com.mivorio.dev137436.app258891;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One track of a playlist. Its type says how the audio cache takes a network item: "audio" is a
 * file that may be streamed or downloaded, "download" one that may only be downloaded; other
 * types, such as a live "stream", are played as they are.
 */
final class AudioItem implements Parcelable {
    String uri;
    String title;
    String description;
    String author = "";
    String source = "";
    String pubDate = "";
    String type;
    int durationSeconds;

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isLocal() {
        // Any uri that is not http or https counts as local, including a file path or an empty
        // string.
        return !URLUtil.isNetworkUrl(uri);
    }

    private boolean isCacheType() {
        return "audio".equals(type) || "download".equals(type);
    }

    boolean isDownloadable() {
        return !isLocal() && isCacheType();
    }

    boolean isUnsupported() {
        // For example, type "stream" at an http uri is unsupported, while the same type at a file
        // path is not.
        return !isLocal() && !isCacheType();
    }

    boolean isStreamDisabled() {
        return "download".equals(type);
    }

    boolean isSameItem(AudioItem other) {
        // Matches on uri alone and ignores title and the other fields; this item's uri must be
        // non-null.
        return other != null && uri.equals(other.uri);
    }

    void write(DataOutputStream out) throws IOException {
        for (String text : new String[] {uri, title, description, author, source, pubDate, type}) {
            out.writeUTF(text != null ? text : "");
        }
        out.writeInt(durationSeconds);
    }

    static AudioItem read(DataInputStream in) throws IOException {
        // Type starts null and is filled from the seventh string, after the three extra texts, in
        // the order write uses.
        AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), null);
        item.author = in.readUTF();
        item.source = in.readUTF();
        item.pubDate = in.readUTF();
        item.type = in.readUTF();
        item.durationSeconds = in.readInt();
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {uri, title, description, author, source, pubDate, type});
        dest.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] texts = in.createStringArray();
            // Index 6 is type, the last of the seven strings that writeToParcel puts in the array.
            AudioItem item = new AudioItem(texts[0], texts[1], texts[2], texts[6]);
            item.author = texts[3];
            item.source = texts[4];
            item.pubDate = texts[5];
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
