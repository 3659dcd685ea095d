/*
 * Robolectric tests that drive AudioService and SoundboardService through the intents they
 * receive, then check the state, position, track and error broadcasts they send. Before each test,
 * every broadcast is recorded into one list in arrival order. Both podcast URLs are also
 * registered as fake media, each 10000 ms long with a 100 ms preparation delay. Tests start a
 * service with an action intent, run the started command, and advance the main looper so the fake
 * player can prepare. They then read extras back from the recorded broadcasts and query the bound
 * service objects directly.
 */
package com.mivorio.dev137436.app258891;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the broadcast actions, intent actions and extra keys that this test builds.
     */
    private static final String X = "com.mivorio.dev137436.app258891.";
    private static final String U0 = "http://127.0.0.1:9/a.mp3", U1 = "http://127.0.0.1:9/b.mp3";
    private final AppServices s = new AppServices();
    /**
     * Every broadcast received since setUp, in arrival order; all() and lastState() read from it.
     */
    private List<Intent> got;

    @Before
    public void listen() {
        got = s.record(X + "broadcast.STATE_CHANGED", X + "broadcast.POSITION_CHANGED",
                X + "broadcast.TRACK_CHANGED", X + "broadcast.ERROR");
        // MediaInfo(10000, 100) gives a 10 s clip whose preparation takes 100 ms, so the 200 ms
        // idle in send() always gets past Preparing.
        media(U0, new ShadowMediaPlayer.MediaInfo(10000, 100));
        media(U1, new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    private static void media(String source, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    private AudioService podcast() {
        AudioService service = s.bound(AudioService.class);
        service.setPlaylist(new Playlist.Builder("p", "P").addItems(new String[] {U0, U1},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
        return service;
    }

    /**
     * Starting the service only queues the command; deliverStarted runs onStartCommand, and idling
     * 200 ms lets preparation and the resulting broadcasts finish.
     */
    private void send(Intent intent) {
        s.app.startService(intent);
        s.deliverStarted();
        idle(200);
    }

    /**
     * A negative index or seek position is what the pause, rewind and stop intents pass when the
     * value does not apply.
     */
    private void send(String action, int index, int seekTo) {
        send(new Intent(X + "audio.action." + action, null, s.app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", index).putExtra(X + "extra.SEEK_TO", seekTo));
    }

    private void board(String action) {
        send(new Intent(X + "soundboard.action." + action, Uri.parse(U0), s.app, SoundboardService.class));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Missing extras become the string "null" through String.valueOf, so the lists compare as
     * strings, such as "5000" or "1".
     */
    private List<String> all(String what, String extra) {
        return got.stream().filter(i -> i.getAction().endsWith(what))
                .map(i -> String.valueOf(i.getExtras().get(X + "extra." + extra))).collect(Collectors.toList());
    }

    /**
     * Throws if no state broadcast has been recorded yet, so it must only be called after some
     * command has been sent.
     */
    private String lastState() {
        List<String> states = all("STATE_CHANGED", "STATE");
        return states.get(states.size() - 1);
    }

    @Test
    public void playsTrackIndexFromSeekToStreamingOrFromTheCachedFile() throws IOException {
        // Prepares a local copy of track 0 and marks it downloaded in the cache, so that track 0
        // plays from the file while track 1 streams.
        File file = new File(s.app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        media(file.getPath(), new ShadowMediaPlayer.MediaInfo(10000, 100));
        AudioCacheService cache = s.bound(AudioCacheService.class);
        cache.setPath(U0, file.getPath());
        cache.setDownloaded(U0, true);
        AudioService service = podcast();

        send("PLAY", 1, 3000);
        assertEquals(asList("Preparing", "Playing"), all("STATE_CHANGED", "STATE"));
        // The second broadcast after PLAY carries the current item, which must be track 1 (U1).
        assertEquals(U1, got.get(1).<AudioItem>getParcelableExtra(X + "extra.CURRENT_ITEM").uri);
        assertEquals(DataSource.toDataSource(U1), shadowOf(service.player).getDataSource());
        assertTrue(service.isStreamingActive());
        int at = service.getPosition();
        idle(2000);
        // Playback starts at the 3000 ms seek point and advances by at least the 2000 ms idled.
        assertTrue(at >= 3000 && service.getPosition() >= at + 2000);

        send("PLAY", 0, 0);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
        assertTrue(service.isLocalPlaybackActive());
    }

    @Test
    public void pausesResumesSeeksRewindsStopsAndChangesTrackAtTheEnd() {
        AudioService service = podcast();
        send("PLAY", 0, 0);
        send("PAUSE", -1, -1);
        assertEquals("Paused", lastState());
        int at = service.getPosition();
        idle(1000);
        assertEquals(at, service.getPosition());
        // A PLAY intent with no index or seek extras resumes the paused track instead of
        // restarting it.
        send(new Intent(X + "audio.action.PLAY", null, s.app, AudioService.class));
        assertEquals("Playing", lastState());
        service.seekTo(5000);
        idle(0);
        send("REWIND", -1, -1);
        // seekTo and REWIND each broadcast their target, first 5000 and then 0.
        assertEquals(asList("5000", "0"), all("POSITION_CHANGED", "SEEK_POSITION"));

        // Idling the full 10000 ms clip length reaches the end of track 0, which moves playback on
        // to track 1.
        idle(10000);
        assertEquals(asList("1"), all("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(U1, service.getCurrentItem().uri);
        assertEquals("Playing", lastState());
        // Moving past track 0 leaves its cache entry in STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, s.bound(AudioCacheService.class).getStatus(U0));
        send("STOP", -1, -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void losingAudioFocusPausesWhileDuckingOnlyLowersTheVolume() {
        AudioService service = podcast();
        send("PLAY", 0, 0);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(s.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playback going but drops the left volume to about 0.1.
        assertEquals(0.1f, shadowOf(service.player).getLeftVolume(), 0.01f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // idle(0) runs the pause that the focus loss posts to the main looper.
        idle(0);
        assertEquals("Paused", lastState());
    }

    @Test
    public void soundboardPlaysRestartsPausesResumesRewindsSkipsAndStops() {
        SoundboardService board = s.bound(SoundboardService.class);
        board("URL");
        assertEquals("Playing", lastState());
        idle(2000);
        // PLAY on a clip that is already playing restarts it, so after the 2 s idle the position
        // falls back under 1000 ms.
        board("PLAY");
        assertTrue(board.getPosition() < 1000);
        board("PAUSE_IF_PLAYING");
        assertEquals("Paused", lastState());
        board("PLAY_IF_PAUSED");
        assertEquals("Playing", lastState());
        board("PAUSE");
        assertEquals("Paused", lastState());
        board("REWIND");
        assertEquals(0, board.getPosition());
        // SKIP ends the clip and reports Stopped.
        board("SKIP");
        assertEquals("Stopped", lastState());
        board("URL");
        board("STOP");
        // Every soundboard state broadcast carries player type 1.
        assertEquals(asList("1"), all("STATE_CHANGED", "PLAYER_TYPE").stream().distinct().collect(Collectors.toList()));
        // The restart only adds a second Playing; only a new URL goes through Preparing again.
        assertEquals(asList("Preparing", "Playing", "Playing", "Paused", "Playing", "Paused", "Stopped",
                "Preparing", "Playing", "Stopped"), all("STATE_CHANGED", "STATE"));
    }

    @Test
    public void soundboardClipThatEndsStopsAndANewUrlPlaysAgain() {
        SoundboardService board = s.bound(SoundboardService.class);
        board("URL");
        // 10 s is the clip's full length, so the clip runs out here.
        idle(10000);
        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlaybackState.Stopped, board.getPlaybackState());
        // Notification 2 must be gone once the clip has stopped.
        assertNull(shadowOf(s.app.getSystemService(NotificationManager.class)).getNotification(2));
        board("URL");
        assertEquals("Playing", lastState());
    }

    @Test
    public void mediaErrorsBroadcastErrorAndStop() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // U1 plays, then fails with a server-died error 500 ms in. U0 throws an IOException as
        // soon as its source is set, so it never reaches Preparing.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        media(U1, info);
        ShadowMediaPlayer.addException(DataSource.toDataSource(U0), new IOException("gone"));
        AudioService service = podcast();
        send("PLAY", 1, 0);
        idle(1000);
        send("PLAY", 0, 0);
        assertEquals(asList(U1, U0), all("ERROR", "FILE"));
        assertTrue(got.get(got.size() - 1).getAction().endsWith("ERROR"));
        // Only U1 reaches Preparing and Playing; each failure adds one Stopped.
        assertEquals(asList("Preparing", "Playing", "Stopped", "Stopped"), all("STATE_CHANGED", "STATE"));
        assertEquals(-1, service.getPosition());
    }
}
