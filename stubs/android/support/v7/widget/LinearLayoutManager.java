// Stand-in for the support library's LinearLayoutManager: only its orientation constants.
package android.support.v7.widget;

import android.widget.LinearLayout;

public class LinearLayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;
}
