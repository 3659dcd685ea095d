/*
 * Robolectric tests for PodcastPreferences, reached from the preferences menu item of an episode
 * screen. They check its toolbar title and up button, and a play mode list that shows and stores
 * the choice. openFromEpisode builds that path with a one-episode playlist, and playMode finds the
 * DEFAULT_PLAY_MODE list in the screen's fragment.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * The test application, through which getDefaultPlayMode reads the stored choice.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private PodcastPreferences openFromEpisode() {
        // A one-item playlist, so that TRACK_INDEX 0 names an existing episode.
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast")
                .addItems(new String[] {"https://podcast.example.com/1.mp3"}, new String[] {"Episode 1"},
                        new String[] {"The first."}, new String[] {"audio"}).build());
        Podcast4900_Episode episode = Robolectric.buildActivity(Podcast4900_Episode.class,
                new Intent(app, Podcast4900_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // Runs the work posted to the main looper during setup before the screen is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The playlist is static, so it is cleared once the screens are built to keep it out of
        // other tests.
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        return preferences;
    }

    private static ListPreference playMode(PodcastPreferences preferences) {
        // The fragment in podcast_pref_content is a framework PreferenceFragment, so both casts
        // use the framework classes.
        return (ListPreference) ((PreferenceFragment) preferences.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensFromEpisodeMenuWithTitleAndUp() {
        PodcastPreferences preferences = openFromEpisode();
        Toolbar toolbar = preferences.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // android.R.id.home is the up button, and clicking it must finish the screen.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void playModeShowsAndStoresTheChoice() {
        // Before anything is stored, the default mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        PodcastPreferences preferences = openFromEpisode();
        ListPreference playMode = playMode(preferences);
        assertEquals("Stream", playMode.getSummary().toString());
        // setValue stores DOWNLOAD; once the looper has run, both the summary and the stored mode
        // follow it.
        playMode.setValue("DOWNLOAD");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }
}
