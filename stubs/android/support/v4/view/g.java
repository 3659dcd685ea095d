// Stand-in for the support library's MenuItemCompat helper g: a collapses and b expands a menu
// item's action view, which shows the refresh progress while it is expanded.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
