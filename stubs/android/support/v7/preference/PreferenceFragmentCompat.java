// Stand-in for the support library's PreferenceFragmentCompat, in the short member names this app
// uses, over the framework's PreferenceFragment, which shows the screen and stores the choices.
// a is the preference manager, b whether there is a screen to show, c whether the fragment is
// ready to show it, d the context that preferences are inflated with, and e the handler whose
// message 1 shows the screen.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    public PreferenceManager a;
    public boolean b;
    public boolean c;
    public Context d;
    public Handler e;

    /** Creates the preferences; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d = getActivity();
        a = new PreferenceManager(this);
        e = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 1 && a.c != null) {
                setPreferenceScreen(a.c.screen);
            }
            return true;
        });
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c = true;
    }

    /** Finds the preference with this key on the screen, or null. */
    public Preference a(String key) {
        return a.c != null ? a.c.b(key) : null;
    }
}
