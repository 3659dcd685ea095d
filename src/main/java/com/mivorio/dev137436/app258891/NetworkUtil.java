package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network and the app's storage can be used now.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The audio cache lies in the app's files, so those must be writable. */
    static boolean isStorageAvailable() {
        File dir = MivorioApplication.getAppContext().getFilesDir();
        return dir != null && dir.canWrite();
    }
}
