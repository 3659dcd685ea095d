/*
 * Owns one AudioPlayer at a time and moves it through Stopped, Preparing, Playing and Paused.
 * Commands arrive either as start intents dispatched by onStartCommand or as direct calls from
 * bound clients. Each play goes through playTrack, which releases the old player, picks the
 * downloaded file from the bound AudioCacheService or else the uri, and prepares asynchronously
 * until onPrepared marks the track Playing. Every state change passes through setPlaybackState,
 * which mirrors it into the playlist and the cache and broadcasts it. Positions are kept per uri
 * in shared preferences so that a later play resumes.
 */
package com.mivorio.dev137436.app258891;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. Clients bind it to hand it a playlist and read its state, send
 * it the audio.action.* intents, and follow it through its broadcast.* broadcasts. A track that
 * the audio cache holds downloaded plays from its file; any other streams from its uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    private static final String EXTRA = "com.mivorio.dev137436.app258891.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app258891.broadcast.";
    private static final String CHANNEL_ID = "playback";

    /**
     * Null whenever no track is loaded; releasePlayer is the only place that clears it.
     */
    AudioPlayer player;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * -1 until a playlist or a play request sets it; playTrack keeps it in step with the
     * playlist's own current index.
     */
    int currentTrackIndex = -1;
    /**
     * Taken from a PLAY intent's PLAYER_TYPE extra and echoed in every STATE_CHANGED broadcast;
     * the class itself does not interpret it.
     */
    int playerType;

    private Playlist playlist;
    private boolean playbackEnabled = true;
    /**
     * Set in playTrack; true while the loaded track comes from a network uri rather than a cached
     * or local file.
     */
    private boolean streaming;
    private String notificationText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;

    /**
     * Until this connects, cacheService is null and every use falls back: tracks stream from their
     * uri and cache status is not updated.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves cacheService unset.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** While playing, tells the clients the position once a second. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            // The task reposts itself, so the loop ends only through removeCallbacks in
            // stopProgressUpdates.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        // BIND_AUTO_CREATE starts the cache service if it is not running; onDestroy drops the
        // binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // From Android O a notification needs a channel, so the channel is created here before
        // updateNotification uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the player also removes pending progress posts from the handler.
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is an unknown action.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                // A user pause also gives up audio focus.
                processPauseRequest(true);
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev137436.app258891.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app258891.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app258891.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app258891.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app258891.audio.action.REWIND";
    }

    int getPlayerType() {
        return playerType;
    }

    int getNotificationId() {
        // The same id is used to post and to cancel, so there is a single playback notification.
        return 1;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist to play. Another copy of the playlist being played takes over its current
     * track and state.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Example: the service plays index 3 and a client hands over a fresh copy of the same
        // playlist at index 0; the copy is moved to 3 and takes the Playing state. A different
        // playlist sets the service's index to its own instead.
        if (newPlaylist.isSamePlaylist(playlist)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
            newPlaylist.playbackState = playbackState;
        } else {
            currentTrackIndex = newPlaylist.getCurrentIndex();
        }
        playlist = newPlaylist;
    }

    void setPlaybackEnabled(boolean enabled) {
        playbackEnabled = enabled;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The current track; an item with an empty uri when there is none. */
    AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        // The empty uri marks this fallback, and updateCacheStatus skips it by checking the uri's
        // length.
        return item != null ? item : new AudioItem("", "", "", "");
    }

    String getCurrentTitle() {
        return getCurrentItem().title;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    private boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    boolean isStreamingActive() {
        return isActive() && streaming;
    }

    boolean isLocalPlaybackActive() {
        return isActive() && !streaming;
    }

    /** The position in milliseconds, or -1 when no track is loaded. */
    int getPosition() {
        // Also -1 while Preparing, when only a track that is still being prepared exists.
        return (player != null && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // 0 for a live stream or for a player not yet prepared, since hasDuration requires
        // AudioPlayer's seek capability.
        return hasDuration() ? player.getDuration() : 0;
    }

    boolean hasDuration() {
        return player != null && player.hasCapability(AudioPlayer.Capability.SEEK_TO);
    }

    void seekTo(int position) {
        // A seek on a player without a known duration is dropped, and no position is saved.
        if (hasDuration()) {
            player.seekTo(position);
            // Stores the requested target, so a later play without SEEK_TO resumes there even
            // before the seek lands.
            savePosition(getCurrentItem().uri, position);
        }
    }

    /** Tells the clients the position once a seek has landed. */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    /**
     * Plays TRACK_INDEX (the current track when absent) from SEEK_TO. The track loaded now goes
     * on where it is.
     */
    void processPlayRequest(Intent intent) {
        if (!playbackEnabled || playlist == null) {
            return;
        }
        // The previous player type is kept when the extra is absent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        // Focus is requested before either branch runs, even if nothing ends up playing.
        tryToGetAudioFocus();
        // Example: paused on track 2, a PLAY with TRACK_INDEX 2 or with no index resumes in place
        // without preparing again, while TRACK_INDEX 3 prepares track 3.
        if (player != null && index == currentTrackIndex && (isPlaying() || isPaused())) {
            // The track goes on as a freshly prepared one does.
            player.start();
            onPrepared(player);
        } else if (playlist.isValidIndex(index)) {
            // SEEK_TO defaults to -1, which means resume from the saved position.
            playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        }
    }

    /** Prepares a track; it starts from position, or where it was left when position is -1. */
    private void playTrack(int index, int position) {
        // The old player is released and the old track is marked stopped in the cache before
        // currentTrackIndex changes. This order matters because updateCacheStatus reads the
        // current item, and once the index moves the old track can no longer be addressed.
        releasePlayer();
        if (isActive()) {
            updateCacheStatus(PlaybackState.Stopped);
        }
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        String path = getCachedPath(item.uri);
        // A local file or a cached download counts as not streaming, which decides between
        // STREAMING and PLAYING in the cache.
        streaming = path == null && !item.isLocal();
        player = new AudioPlayer(this, this);
        player.startPosition = position;
        // restorePosition writes player.startPosition, so it must follow the player's creation; a
        // uri with no saved value gives 0.
        if (position < 0) {
            restorePosition(item.uri);
        }
        try {
            player.setDataSource(path != null ? path : item.uri);
            // Preparing is broadcast before prepareAsync. updateCacheStatus ignores it, so the
            // cache keeps its state until onPrepared sets Playing.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source or a failed prepare call takes the same path as a player error:
            // release, Stopped, and an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The file of a track that the audio cache holds downloaded, or null. */
    private String getCachedPath(String uri) {
        if (cacheService != null && cacheService.isDownloaded(uri)) {
            String path = cacheService.getPath(uri);
            // The cache may report a track as downloaded while its file is gone; the track then
            // streams from its uri.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Gives up audio focus too when the user asked for the pause. */
    void processPauseRequest(boolean giveUpFocus) {
        // Only a playing track is paused, but a call in any other state still gives up focus when
        // asked.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            stopProgressUpdates();
            // Saved after the pause, so the stored value is the position where the player stopped.
            savePosition(getCurrentItem().uri, player.getCurrentPosition());
            updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
        // Pauses caused by focus loss pass false, so the focus listener stays registered.
        if (giveUpFocus) {
            giveUpAudioFocus();
        }
    }

    void processSkipRequest() {
        // Example: on index 3 of a five-track playlist, skip plays index 4 from its saved
        // position; on index 4 there is no next track and playback stops.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex + 1)) {
            playTrack(currentTrackIndex + 1, -1);
            // Broadcast after playTrack, so TRACK_INDEX carries the new index.
            broadcastTrackChanged();
        } else {
            processStopRequest();
        }
    }

    void processRewindRequest() {
        if (isPlaying() || isPaused()) {
            seekTo(0);
        }
    }

    void processStopRequest() {
        // The position is read before releasePlayer discards the player.
        if (player != null && (isPlaying() || isPaused())) {
            savePosition(getCurrentItem().uri, player.getCurrentPosition());
        }
        releasePlayer();
        // Checked against the state from before the release, so a second stop does not broadcast
        // Stopped again.
        if (isActive()) {
            setPlaybackState(PlaybackState.Stopped);
        }
        giveUpAudioFocus();
        getSystemService(NotificationManager.class).cancel(getNotificationId());
        // stopSelf ends the started state; the service stays alive while clients remain bound.
        stopSelf();
    }

    /** Plays the uri the intent carries as a playlist of its own. */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url != null && playbackEnabled) {
            String[] urls = {url};
            setPlaylist(new Playlist.Builder(url, url).addItems(urls, urls, new String[] {""},
                    new String[] {"stream"}).build());
            tryToGetAudioFocus();
            // Position 0 skips restorePosition, so a url request always starts at the beginning.
            playTrack(0, 0);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            processPauseRequest(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            processPlayRequest(intent);
        }
    }

    void tryToGetAudioFocus() {
        // Focus is requested only when not already held. A refused request leaves the state
        // unchanged, and the caller goes on to play anyway.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        // There is nothing to abandon unless focus was granted.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /** Losing focus pauses, while focus stays wanted; a duck only lowers the volume. */
    void onAudioFocusChange(int focusChange) {
        // Regaining focus restores full volume but does not resume a paused track.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = AudioFocus.NoFocusCanDuck;
            if (player != null) {
                // When ducking, the track plays on at one tenth of full volume.
                player.setVolume(0.1f, 0.1f);
            }
        } else {
            audioFocus = AudioFocus.NoFocusNoDuck;
            // Any other change, whether a transient or a lasting loss, pauses without abandoning
            // focus.
            processPauseRequest(false);
        }
    }

    /** Called once the player has prepared the track and started it. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached both after preparation and when processPlayRequest resumes a loaded track.
        setPlaybackState(PlaybackState.Playing);
        startProgressUpdates();
        updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        // When the hook started no other track, the service stops, as after the last track.
        if (player == mp) {
            processStopRequest();
        }
    }

    /** At a track's end the next one plays; after the last, playback stops. */
    protected void onPlaybackComplete() {
        // Resets the finished track's saved position to 0, so a later play of it starts from the
        // beginning.
        savePosition(getCurrentItem().uri, 0);
        processSkipRequest();
    }

    /** Stops, then reports the error, so that clients show it over the stopped state. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failing player is released before Stopped is broadcast. currentTrackIndex is
        // unchanged, so FILE names the track that failed.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        Intent broadcastIntent = new Intent(BROADCAST + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        broadcastIntent.putExtra(EXTRA + "ERROR_CODE", what);
        sendBroadcast(broadcastIntent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Subclass hook; the base version stops the progress loop.
            onPlayerReleased();
        }
    }

    protected void onPlayerReleased() {
        stopProgressUpdates();
    }

    protected void startProgressUpdates() {
        // Removing first means repeated starts never run two loops at once.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 1000);
    }

    protected void stopProgressUpdates() {
        handler.removeCallbacks(progressTask);
    }

    private SharedPreferences getPositions() {
        // One private preferences file holds the saved positions, keyed by uri.
        return getSharedPreferences("com.mivorio.dev137436.app258891.AudioService.positions", MODE_PRIVATE);
    }

    /** Keeps where a track was left, for a later play that names no position. */
    protected void savePosition(String uri, long position) {
        // apply writes to disk in the background, so the caller's thread does not wait on it.
        getPositions().edit().putLong(uri, position).apply();
    }

    protected void restorePosition(String uri) {
        if (player != null) {
            // An unknown uri gives 0; the stored long is narrowed to int milliseconds.
            player.startPosition = (int) getPositions().getLong(uri, 0);
        }
    }

    /**
     * Keeps the track's status in the audio cache in step with playback, since the episode screen
     * shows the status from there.
     */
    private void updateCacheStatus(PlaybackState state) {
        String uri = getCurrentItem().uri;
        // Example: Playing while streaming becomes STREAMING, Playing from a file becomes PLAYING,
        // Paused becomes PAUSED and Stopped becomes STOPPED; Preparing writes nothing.
        if (cacheService != null && uri.length() > 0 && state != PlaybackState.Preparing) {
            cacheService.setStatus(uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    void setPlaybackState(PlaybackState state) {
        updateCacheStatus(state);
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent broadcastIntent = new Intent(BROADCAST + "STATE_CHANGED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "STATE", state.name());
        broadcastIntent.putExtra(EXTRA + "PLAYER_TYPE", getPlayerType());
        // The whole AudioItem travels as a Parcelable; with no track it is the empty-uri fallback.
        broadcastIntent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(broadcastIntent);
    }

    private void broadcastPosition() {
        // Nothing is sent while Stopped or Preparing, or after the player is released.
        if (player != null && (isPlaying() || isPaused())) {
            Intent broadcastIntent = new Intent(BROADCAST + "POSITION_CHANGED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
            broadcastIntent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
            sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastTrackChanged() {
        Intent broadcastIntent = new Intent(BROADCAST + "TRACK_CHANGED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        sendBroadcast(broadcastIntent);
    }

    void updateNotificationText(String text) {
        // Stored so that updateNotification shows it on the next post.
        notificationText = text;
        Intent broadcastIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "TEXT", text);
        sendBroadcast(broadcastIntent);
    }

    /** Shows the now-playing text in the service's notification. */
    void updateNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // The notification is ongoing only while playing, so a paused one can be swiped away. It
        // is posted with notify, not as a foreground notification, and processStopRequest cancels
        // it by the same id.
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(isPlaying())
                .build();
        getSystemService(NotificationManager.class).notify(getNotificationId(), notification);
    }
}
