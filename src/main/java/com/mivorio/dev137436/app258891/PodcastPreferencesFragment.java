/*
 * Preference fragment that inflates R.xml.preferences into its own preference manager and keeps
 * each list preference's summary showing its chosen entry. It listens to the default shared
 * preferences only while resumed, and sets the play mode summary directly on resume.
 */
package com.mivorio.dev137436.app258891;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This method uses fields that the base class sets up in onCreate; without a manager it
        // fails at once.
        if (mPreferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext,
                R.xml.preferences, mPreferenceManager.mPreferenceScreen);
        boolean screenChanged;
        // The screen is replaced only when inflation returned a different object, and the old
        // screen is detached first.
        if (preferenceScreen != mPreferenceManager.mPreferenceScreen) {
            if (mPreferenceManager.mPreferenceScreen != null) {
                mPreferenceManager.mPreferenceScreen.onDetached();
            }
            mPreferenceManager.mPreferenceScreen = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged) {
            if (preferenceScreen != null) {
                mHavePrefs = true;
                // Binding is requested through the handler only once initialisation has already
                // finished.
                if (mInitDone) {
                    // The message is posted only if none is pending, so repeated calls do not
                    // queue duplicates.
                    if (!mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                        mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
                    }
                }
            }
        }
        // Look up the play mode preference once the screen has been set
        playModePreference = (ListPreference) mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed here because the listener is unregistered while paused, so
        // changes made in that time are not heard.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for a key that is not on this screen, and the instanceof
        // check skips it, so only list preferences get their summary updated.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
