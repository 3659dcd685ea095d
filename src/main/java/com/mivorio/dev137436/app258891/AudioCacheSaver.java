/*
 * Runs on the IntentService worker thread. It takes the file name and the parceled map from the
 * intent, overwrites the named private file with the map's write layout, and broadcasts SAVED or
 * ERROR with the file name echoed, so a receiver can tell which save finished.
 */
package com.mivorio.dev137436.app258891;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to a file of the app's, then answers SAVED, or ERROR
 * when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app258891.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier contents. A failure while closing, which flushes the
        // buffer, is caught by the same catch and reported as ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
