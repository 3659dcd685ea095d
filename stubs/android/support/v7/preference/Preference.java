// Stand-in for the support library's Preference, over the framework's.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
