// Stand-in for the support library's ActionBar, in the short member names this app calls, handed
// on to the framework's action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void a() {
        actionBar.show();
    }

    /** Shows the title. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the home icon. */
    public void c(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Shows or hides the Up arrow. */
    public void a(boolean showUp) {
        actionBar.setDisplayHomeAsUpEnabled(showUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
