/*
 * Sets up a MediaPlayer for media playback with a partial wake lock and routes completion, error
 * and seek events to AudioService. Once preparation finishes, it seeks to startPosition when
 * seeking is possible, starts playing and then calls the service's onPrepared. The service sets
 * startPosition after construction and before prepareAsync.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

/**
 * A MediaPlayer that starts itself, at startPosition, once prepared, then tells its service.
 */
final class AudioPlayer extends MediaPlayer {
    enum Capability {
        SEEK_TO
    }

    private boolean prepared;
    int startPosition;

    AudioPlayer(Context context, final AudioService service) {
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before the capability check, which reads it; without it, no
                // freshly prepared player could seek.
                prepared = true;
                if (startPosition > 0 && hasCapability(Capability.SEEK_TO)) {
                    seekTo(startPosition);
                }
                start();
                service.onPrepared(mp);
            }
        });
        setOnCompletionListener(service);
        setOnErrorListener(service);
        setOnSeekCompleteListener(service);
    }

    /** Seeking takes prepared media of a known length; a live stream has none. */
    boolean hasCapability(Capability capability) {
        return prepared && getDuration() > 0;
    }
}
