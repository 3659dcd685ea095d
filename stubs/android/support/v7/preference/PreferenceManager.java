// Stand-in for the support library's PreferenceManager. mPreferenceScreen is the screen;
// inflateFromResource inflates a preferences XML into the fragment's screen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public class PreferenceManager {
    public PreferenceScreen mPreferenceScreen;
    private final PreferenceFragment fragment;

    PreferenceManager(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        fragment.addPreferencesFromResource(resId);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
