// Stand-in for the support library's MenuItemCompat: collapsing and expanding a menu item's action
// view, which shows the refresh progress while it is expanded.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
