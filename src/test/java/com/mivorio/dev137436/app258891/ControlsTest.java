/*
 * Robolectric tests for the app's custom views, each built in code from an attribute set rather
 * than from a layout file. Two helpers are shared: frame() sizes a child by measuring and laying
 * out an exact-size FrameLayout, and RecordingCanvas records the rectangles a view draws. The
 * aspect-ratio image, texture-limit layout, nested-scroll web view, scrim-inset layouts, marquee
 * text, selective list dividers, sliding panel, tinted image and Glide module are each checked
 * through their measured sizes, recorded drawing, reflected private fields or color filters.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes alternating attribute-id and string-value arguments; an odd count or the wrong types
     * fails with an index or cast exception.
     */
    private static AttributeSet attrs(Object... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    /** Shows the content; Robolectric's window session leaves the app's window invisible. */
    private void show(View content) {
        activity.setContentView(content);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The frame gets the id that the aspect-ratio view's boundingParent attribute points to.
     * Measuring and laying out with EXACTLY specs gives the child a final size without attaching
     * it to a window.
     */
    private FrameLayout frame(int width, int height, View child) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.podcast_pref_content);
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        frame.addView(child);
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, width, height);
        return frame;
    }

    /** A canvas that records the rectangles drawn, and may say it is hardware accelerated. */
    static class RecordingCanvas extends Canvas {
        /**
         * Holds copies, so later changes to the caller's Rect do not alter what was recorded.
         */
        final List<Rect> rects = new ArrayList<>();
        final boolean hardware;

        RecordingCanvas(boolean hardware) {
            super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
            this.hardware = hardware;
        }

        @Override public boolean isHardwareAccelerated() { return hardware; }
        /**
         * These limits are the ones the texture-limit test expects to see recorded.
         */
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 2048; }
        @Override public void drawRect(Rect r, Paint paint) {
            if (!r.isEmpty()) rects.add(new Rect(r));
        }
        /**
         * Rounds the float rectangle and passes it on, so both overloads end up in one list and
         * empty rectangles are skipped either way.
         */
        @Override public void drawRect(RectF r, Paint paint) {
            Rect rect = new Rect();
            r.round(rect);
            drawRect(rect, paint);
        }
    }

    /**
     * The 100x50 drawable gives a 2:1 intrinsic shape inside a 400x600 bounding frame, and the
     * result comes back as "WxH".
     */
    private String measure(String adjust, String ratio) {
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs(R.attr.adjust, adjust,
                R.attr.boundingParent, "@id/podcast_pref_content", R.attr.widthRatio, ratio, R.attr.heightRatio, ratio));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        image.setImageDrawable(drawable);
        frame(400, 600, image);
        return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageSizesByFlagsRatiosAndParent() {
        // With both flags the width fills the frame and the drawable's 2:1 shape sets the height:
        // ratio 1 gives 400x200 and ratio 0.5 halves both to 200x100. With only width the view
        // stays 400 wide and gets 100 high. With only height it stays 600 high and gets 300 wide.
        assertEquals("400x200", measure("width|height", "1"));
        assertEquals("200x100", measure("width|height", "0.5"));
        assertEquals("400x100", measure("width", "0.5"));
        assertEquals("300x600", measure("height", "0.25"));
        // No bounding parent and an unspecified height, as inside a scroll view: the exact 300
        // width gives a height of 150 from the 2:1 drawable.
        AspectRatioImageView scrolled = new AspectRatioImageView(activity, attrs(R.attr.adjust, "width|height"));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        scrolled.setImageDrawable(drawable);
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals("300x150", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsOnFirstHardwareDraw() {
        // The limits are static and outlive a single test, so they are cleared first.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        // A software canvas must not record anything.
        frame(10, 10, new MaxTextureSizeLinearLayout(activity, attrs())).draw(new RecordingCanvas(false));
        assertEquals(0, TextureLimits.maxWidth);
        FrameLayout hardware = frame(10, 10, new MaxTextureSizeLinearLayout(activity, attrs()));
        hardware.draw(new RecordingCanvas(true));
        assertEquals("4096x2048", TextureLimits.maxWidth + "x" + TextureLimits.maxHeight);
        // Clearing the width and drawing again on the same hardware canvas leaves it at 0, which
        // shows that the limits are read only on the first hardware draw.
        TextureLimits.maxWidth = 0;
        hardware.draw(new RecordingCanvas(true));
        assertEquals(0, TextureLimits.maxWidth);
    }

    /**
     * All touches are at x = 50; only y changes between events.
     */
    private static MotionEvent touch(int action, int y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
    }

    @Test
    public void nestedScrollWebViewHandsDragsToParentFirst() {
        List<String> log = new ArrayList<>();
        // The parent accepts only vertical nested scrolls and consumes the whole dy offered before
        // the child scrolls, logging each call.
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                log.add("pre " + dy);
                consumed[1] = dy;
            }
            @Override public void onStopNestedScroll(View target) {
                log.add("stop");
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, attrs());
        parent.addView(web);
        // Dragging from y 100 to y 60 is a 40 px upward drag, offered to the parent as dy 40. The
        // parent takes all of it, so the web view's scrollY stays 0, and the UP event ends the
        // nested scroll.
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 60));
        assertEquals("[pre 40, stop]", log.toString());
        assertEquals(0, web.getScrollY());
    }

    @Test
    public void scrimInsetsLayoutsPaintScrimInInsets() {
        AttributeSet scrim = attrs(R.attr.insetForeground, "#80000000");
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, scrim),
                new ScrimInsetsLinearLayout(activity, scrim), new ScrimInsetsRelativeLayout(activity, scrim)}) {
            FrameLayout parent = frame(100, 100, layout);
            RecordingCanvas canvas = new RecordingCanvas(false);
            parent.draw(canvas);
            // No scrim is drawn before any insets arrive.
            assertEquals("[]", canvas.rects.toString());
            // Insets of 5 left, 10 top, 15 right and 20 bottom inside the 100x100 frame.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
            parent.draw(canvas);
            // The canvas still holds the pre-insets draws, which were empty, so this list is the
            // post-insets draw alone. It contains full-width top and bottom bands, then left and
            // right strips between y 10 and y 80.
            assertEquals("[Rect(0, 0 - 100, 10), Rect(0, 80 - 100, 100), Rect(0, 10 - 5, 80), Rect(85, 10 - 100, 80)]",
                    canvas.rects.toString());
        }
    }

    @Test
    public void scrollingTextKeepsMarqueeThroughFocusLoss() throws Exception {
        ScrollingTextView text = new ScrollingTextView(activity,
                attrs(android.R.attr.singleLine, "true", android.R.attr.ellipsize, "marquee"));
        text.setText("A title far too long to fit in the width of its view");
        text.setFocusableInTouchMode(true);
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        LinearLayout root = new LinearLayout(activity);
        // A 20 px width makes the text overflow, which is what starts the marquee.
        root.addView(text, new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(other, new LinearLayout.LayoutParams(20, 20));
        show(root);
        text.requestFocus();
        // TextView keeps its marquee in a private field; its isStopped method is read through
        // reflection.
        Field field = TextView.class.getDeclaredField("mMarquee");
        field.setAccessible(true);
        Object marquee = field.get(text);
        Method stopped = marquee.getClass().getDeclaredMethod("isStopped");
        stopped.setAccessible(true);
        assertFalse((Boolean) stopped.invoke(marquee));
        // Both focus moving to another view and the window losing focus must leave the marquee
        // running.
        other.requestFocus();
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertFalse(text.hasFocus());
        assertFalse((Boolean) stopped.invoke(marquee));
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        /**
         * Fixed when the holder is created, and returned by isSelectable for the divider
         * decoration to read.
         */
        final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override public boolean isSelectable() { return selectable; }
    }

    @Test
    public void selectiveDividersOnlyBeforeSelectableItems() {
        boolean[] selectable = {true, true, false, true};
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutParams(new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(activity);
                item.setMinimumHeight(10);
                // The child count at creation time is used as the item index, which works as long
                // as each holder is created before the one before it has been added.
                return new Holder(item, selectable[parent.getChildCount()]);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemCount() { return selectable.length; }
        });
        frame(100, 200, list);
        List<Integer> tops = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            tops.add(list.getChildAt(i).getTop());
        }
        // Item tops and the list's wrap-content height after layout, with each 10 px item pushed
        // down by the decoration's offsets.
        assertEquals("[0, 43, 53, 80] 106", tops + " " + list.getMeasuredHeight());
        RecordingCanvas canvas = new RecordingCanvas(false);
        list.draw(canvas);
        // One 1 px divider is drawn just above item 1 and one just above item 3, the selectable
        // items after the first. Item 0 gets none, and non-selectable item 2 gets none.
        assertEquals("[Rect(0, 42 - 100, 43), Rect(0, 79 - 100, 80)]", canvas.rects.toString());
    }

    @Test
    public void slidingPanelReadsDurationHidesAtAnimationEndAndKeepsVisibility() throws Exception {
        // The duration attribute is stored in a private field, which is read back through
        // reflection.
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500"));
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
        show(panel);
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        // The panel's own listener is attached to the fade, so the fade's end is what hides the
        // panel.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Advancing the main looper one second runs the animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> states = new SparseArray<>();
        panel.setId(1);
        // Saving and restoring with the same id carries the GONE visibility into a new panel.
        panel.saveHierarchyState(states);
        SlidingPanel restored = new SlidingPanel(activity, attrs(R.attr.duration, "500"));
        restored.setId(1);
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageTintsByState() {
        ColorStateList colors = activity.getColorStateList(android.R.color.primary_text_light);
        TintableImageView image = new TintableImageView(activity, attrs(R.attr.tint, "@android:color/primary_text_light"));
        image.setEnabled(false);
        // A disabled view uses the list's color for the empty state set, and an enabled view the
        // color for state_enabled, both applied as a SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(colors.getColorForState(new int[0], 0), PorterDuff.Mode.SRC_IN),
                image.getColorFilter());
        image.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(colors.getColorForState(new int[] {android.R.attr.state_enabled}, 0),
                PorterDuff.Mode.SRC_IN), image.getColorFilter());
        // A plain color value tints with that single color.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN),
                new TintableImageView(activity, attrs(R.attr.tint, "#FF00FF00")).getColorFilter());
    }

    @Test
    public void glideModulePrefersArgb8888() throws Exception {
        // Building Glide from the application applies the app's module, whose decode format is
        // read through a private field.
        Glide glide = Glide.get(activity.getApplication());
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
