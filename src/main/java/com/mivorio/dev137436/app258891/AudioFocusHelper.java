/*
 * Wraps AudioManager's focus calls for AudioService. requestFocus asks for lasting media focus and
 * returns true only when it is granted at once, and each focus change the system reports goes
 * straight to the service's onAudioFocusChange.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus and hands its changes to the service.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        // The system drops the request only when it gets back the same listener instance that made
        // it.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
