package com.mivorio.dev137436.app258891;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads for the app's services.
 */
final class DownloadHelper {
    private DownloadHelper() {
    }

    /**
     * Hears a download's progress. addBytes gets the size the server announced before the
     * transfer; onProgress the bytes received so far, and it returns true to cancel.
     */
    interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void addBytes(long announcedBytes);
    }

    /**
     * Opens a GET request with the given Accept header and other request headers, either of which
     * may be null. An HTTP error status throws an IOException that names it.
     */
    static HttpURLConnection openConnection(String spec, String accept, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** Whether the response's media type, without its parameters, is one of the given ones. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the response to the file. A cancelled or failed transfer deletes the part written,
     * so that no partial file is taken for a downloaded one.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        long length = connection.getContentLengthLong();
        if (length > 0) {
            callback.addBytes(length);
        }
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            long received = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                received += count;
                if (callback.onProgress(received)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
