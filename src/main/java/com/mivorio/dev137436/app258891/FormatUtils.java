package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and byte counts.
 */
final class FormatUtils {
    private FormatUtils() {
    }

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour. */
    static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Fills a format's two places with the byte counts. */
    static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Kilobytes, so that a large file's size fits the int that a ProgressBar takes. */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
