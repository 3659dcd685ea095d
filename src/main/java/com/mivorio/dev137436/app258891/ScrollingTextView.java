package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose marquee keeps scrolling regardless of real focus, because marquee scrolling runs
 * only while the view counts as focused.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always report focus so the text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only pass on focus gains; focus losses are ignored.
        if (focused) {
            // Forwarding a loss would let the superclass stop the marquee.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only pass on window focus gains; focus losses are ignored.
        if(hasWindowFocus) {
            // A window focus loss would also halt scrolling, so it is dropped.
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
