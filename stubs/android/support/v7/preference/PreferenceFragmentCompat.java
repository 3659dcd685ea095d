// Stand-in for the support library's PreferenceFragmentCompat, with the fields this app uses,
// over the framework's PreferenceFragment, which shows the screen and stores the choices.
// mHavePrefs says whether there is a screen to show, mInitDone whether the fragment is ready to
// show it, and mHandler's MSG_BIND_PREFERENCES shows it.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    public PreferenceManager mPreferenceManager;
    public boolean mHavePrefs;
    public boolean mInitDone;
    public Context mStyledContext;
    public Handler mHandler;

    /** Creates the preferences; called from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(this);
        mHandler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == MSG_BIND_PREFERENCES && mPreferenceManager.mPreferenceScreen != null) {
                setPreferenceScreen(mPreferenceManager.mPreferenceScreen.screen);
            }
            return true;
        });
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInitDone = true;
    }

    /** Finds the preference with this key on the screen, or null. */
    public Preference findPreference(String key) {
        PreferenceScreen screen = mPreferenceManager.mPreferenceScreen;
        return screen != null ? screen.findPreference(key) : null;
    }
}
