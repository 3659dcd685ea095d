/*
 * A WebView that reports its vertical drags to a nested-scrolling parent before and after it
 * scrolls itself. Every NestedScrollingChild method delegates to a NestedScrollingChildHelper
 * using the touch scroll type. onTouchEvent starts nested scrolling on down and stops it on up,
 * cancel or pointer changes. On each move it offers the delta to the parent first and passes the
 * rest on. The parent's running window shift, kept in nestedOffsetY, keeps event coordinates
 * consistent while the view itself moves on screen.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  /**
   * Total vertical window shift reported by the parent during the current gesture; it is reset on
   * ACTION_DOWN and added to each event's location.
   */
  private int nestedOffsetY;
  private NestedScrollingChildHelper childHelper;
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  public NestedScrollWebView(Context context) {
    super(context);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    // Only a parent for touch scrolling counts here.
    return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  private int lastMotionY;

  /**
   * Output arrays reused by the dispatch calls; index 1 holds the vertical value.
   */
  private final int[] scrollOffset = new int[2];

  private final int[] scrollConsumed = new int[2];

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    // A copy that the move branch shifts by the parent's offsets and hands to the WebView before
    // recycling it.
    MotionEvent trackedEvent = MotionEvent.obtain(event);

    final int action = event.getActionMasked();

    if(action == MotionEvent.ACTION_DOWN) {
      nestedOffsetY = 0;
    }

    // y is read before the offset shift below, so lastMotionY follows raw event coordinates.
    final int y = (int) event.getY();

    event.offsetLocation(0, nestedOffsetY);

    switch(action) {
      case MotionEvent.ACTION_DOWN:
        lastMotionY = y;
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        result = super.onTouchEvent(event);
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        stopNestedScroll();
        result = super.onTouchEvent(event);
        break;

      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up; for example, last 500 and now 470 gives deltaY 30.
        int deltaY = lastMotionY - y;

        // Nested Pre Scroll
        if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          // The parent's share comes off first; if the parent consumes 20 of 30, then 10 remains
          // for this view.
          deltaY -= scrollConsumed[1];
          trackedEvent.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        int currentY = getScrollY();

        // The parent's shift is subtracted because the view moved under the finger, and otherwise
        // the next delta would count that movement again.
        lastMotionY = y - scrollOffset[1];

        // This view's own scroll is clamped at the top. For example, currentY 5 and deltaY -12
        // give newScrollY 0, and scrollDeltaY = -12 - (0 - 5) = -7 unconsumed goes to the parent.
        int newScrollY = Math.max(0, currentY + deltaY);
        int scrollDeltaY = deltaY - (newScrollY - currentY);

        // Nested Scroll
        if(dispatchNestedScroll(0, newScrollY - currentY, 0, scrollDeltaY, scrollOffset)) {
          lastMotionY -= scrollOffset[1];
          trackedEvent.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        result = super.onTouchEvent(trackedEvent);
        trackedEvent.recycle();

        break;
    }

    return result;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}
