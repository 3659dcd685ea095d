// Stand-in for the support library's Preference, over the framework's: a sets the summary.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }
}
