package com.mivorio.dev137436.app258891;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Hands links that a web view can't load to other apps.
 */
final class LinkUtils {
    private LinkUtils() {
    }

    /** intent: links name an app to open rather than a page to load. */
    static boolean canHandle(String url) {
        return url.startsWith("intent:");
    }

    /** Opens an intent: link as a browsable intent; false when it can't be read or opened. */
    static boolean handle(Activity activity, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a link in another app; throws ActivityNotFoundException when none takes it. */
    static void openExternal(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
