/*
 * Activity that hosts PodcastPreferencesFragment in its layout under a support toolbar with an Up
 * button, and offers a static reader for the default play mode stored in the default shared
 * preferences.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns the DEFAULT_PLAY_MODE preference as a PlayMode, or STREAM when it is unset; valueOf
     * throws IllegalArgumentException for a stored value that is not a PlayMode constant name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }
        return result;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Find our toolbar and make it the default for this activity
        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout contains it; otherwise the action
        // bar setup below applies to whatever action bar the theme gives.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Obtain the action bar and customize it
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up finishes this activity rather than starting a parent, and the item is still passed to
        // super.
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // AppInitializer is told each time this activity stops.
        AppInitializer.onActivityStopped(this);
    }
}
