/*
 * Draws a scrim drawable across the edges of this layout covered by system window insets, after
 * the children are drawn. The constructor loads the scrim from a styled attribute and disables
 * drawing. fitSystemWindows then keeps a copy of the insets, re-enables drawing only when a scrim
 * is present, and posts an invalidate for the next frame. draw fills the top, bottom, left and
 * right strips only when both the insets and the scrim exist. The drawable's callback points at
 * this view from attach until detach.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Rect tempBounds = new Rect();

    private Drawable scrim;
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initAttributes(context, attrs, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        TypedArray array;
        // The scrim drawable stays null when the attribute is absent.
        array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (array != null) {
            scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();
            // Until the first fitSystemWindows call the view is marked as not drawing, so no scrim
            // appears before insets are known.
            setWillNotDraw(true);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int saved = canvas.save();
            // Translating by the scroll position keeps the strips at the window edges rather than
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying means the stored insets do not change if the passed Rect is reused; the true
        // result stops the insets from being passed on.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // With the callback set, invalidateSelf on the drawable triggers a redraw of this
            // view; it is cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public static interface InsetsCallback
    {
    }
}
