// Stand-in for the support library's PreferenceManager. Field c is the screen; a inflates the
// app's preferences XML (res/xml/preferences.xml) into the fragment's screen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public class PreferenceManager {
    public PreferenceScreen c;
    private final PreferenceFragment fragment;

    PreferenceManager(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen a(Context context, PreferenceScreen screen) {
        fragment.addPreferencesFromResource(
                context.getResources().getIdentifier("preferences", "xml", context.getPackageName()));
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
