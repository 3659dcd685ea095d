/*
 * Runs a sound player as a service built on AudioService, driven by intents whose action strings
 * name the requested operation. onStartCommand sends each known action to the matching request
 * method, and onPrepared marks playback as playing and refreshes the notification. A repeated play
 * request restarts the current sound from the start. Audio focus is requested on the music stream.
 * The position-saving, progress and completion hooks do nothing here, and the player type and
 * notification id are fixed values.
 */
package com.mivorio.dev137436.app258891;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final void processPlayRequest(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing) {
            // Seeks to the start only when a player exists and reports the SEEK_TO capability;
            // otherwise the play request goes through unchanged.
            if (player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.processPlayRequest(intent);
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    final void tryToGetAudioFocus() {
        // A request is made only when focus is not already held and a helper exists; the state
        // changes to Focused only if the request is granted.
        if (audioFocus != AudioFocus.Focused) {
            if (audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    protected final void onPlayerReleased() {
    }

    @Override
    protected final void stopProgressUpdates() {
    }

    @Override
    protected final void startProgressUpdates() {
    }

    @Override
    protected final void savePosition(String uri, long position) {
    }

    @Override
    protected final void restorePosition(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app258891.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app258891.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app258891.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app258891.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app258891.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action matching none of the branches is ignored. The last three
        // actions are matched by literal strings rather than by the getter methods.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev137436.app258891.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev137436.app258891.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app258891.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification shows the current title followed by the localized playing label in
        // parentheses.
        updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }
}
