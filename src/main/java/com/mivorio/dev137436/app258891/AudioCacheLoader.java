package com.mivorio.dev137436.app258891;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from a file of the app's, then answers LOADED with the map, or ERROR
 * when the file is missing or damaged.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
        Intent broadcastIntent = new Intent();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | IllegalArgumentException e) {
            broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
