// Stand-in for the support library's NestedScrollingChildHelper: finds the nested-scrolling
// parent of its view and hands the view's scroll and fling steps to it through the framework's
// ViewParent calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private boolean nestedScrollingEnabled;
    private final View view;
    private ViewParent parent;
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /** Whether a parent takes part in the nested scroll now. */
    public boolean hasNestedScrollingParent(int type) {
        // The type is ignored here, so one parent serves every scroll type, unlike the support
        // library, which keeps separate parents for touch and non-touch scrolls.
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
            int dyUnconsumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            clear(offsetInWindow);
            return false;
        }
        markLocation();
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moveSinceMark(offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            clear(offsetInWindow);
            return false;
        }
        markLocation();
        // consumed is written without a null check, so null throws here, unlike the support
        // library, which uses its own array when consumed is null.
        consumed[0] = 0;
        consumed[1] = 0;
        parent.onNestedPreScroll(view, dx, dy, consumed);
        moveSinceMark(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private void markLocation() {
        view.getLocationInWindow(location);
    }

    /** Puts how far the view moved in the window since markLocation into offset. */
    private void moveSinceMark(int[] offset) {
        if (offset != null) {
            int x = location[0];
            int y = location[1];
            view.getLocationInWindow(offset);
            offset[0] -= x;
            offset[1] -= y;
        }
    }

    private static void clear(int[] offset) {
        if (offset != null) {
            offset[0] = 0;
            offset[1] = 0;
        }
    }
}
