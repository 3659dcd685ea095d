// Stand-in for the support library's PreferenceScreen, over the framework's: onDetached detaches
// this screen from the framework's.
package android.support.v7.preference;

public class PreferenceScreen {
    android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    public Preference findPreference(CharSequence key) {
        android.preference.Preference preference = screen != null ? screen.findPreference(key) : null;
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference != null ? new Preference(preference) : null;
    }

    public void onDetached() {
        screen = null;
    }
}
