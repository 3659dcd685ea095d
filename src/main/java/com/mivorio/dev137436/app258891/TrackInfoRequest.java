package com.mivorio.dev137436.app258891;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Asks a stream's server, off the main thread, for the metadata headers that a Shoutcast-style
 * server answers an Icy-MetaData request with. The listener hears the info, or null when the
 * request failed, on the request's own thread.
 */
final class TrackInfoRequest implements Runnable {
    interface Listener {
        void onTrackInfoReceived(TrackInfo trackInfo);

        void onStatusMessage(String message, int status);
    }

    static final int STATUS_ERROR = -1;
    static final int STATUS_NO_INFO = -3;

    private final String url;
    private final String noInfoMessage;
    private final Listener listener;
    private volatile boolean cancelled;

    TrackInfoRequest(Context context, String url, Listener listener) {
        this.url = url;
        this.noInfoMessage = context.getString(R.string.track_info_none);
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackInfoRequest").start();
    }

    /** After a cancel the listener hears nothing more. */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TrackInfo trackInfo = null;
        try {
            HttpURLConnection connection = DownloadHelper.openConnection(url, null,
                    Collections.singletonMap("Icy-MetaData", "1"), 15000, 15000);
            trackInfo = new TrackInfo(connection.getHeaderField("icy-name"),
                    connection.getHeaderField("icy-genre"), connection.getHeaderField("icy-br"));
            connection.disconnect();
            if (trackInfo.isEmpty() && !cancelled) {
                listener.onStatusMessage(noInfoMessage, STATUS_NO_INFO);
            }
        } catch (IOException e) {
            if (!cancelled) {
                listener.onStatusMessage(e.toString(), STATUS_ERROR);
            }
        }
        if (!cancelled) {
            listener.onTrackInfoReceived(trackInfo);
        }
    }
}
