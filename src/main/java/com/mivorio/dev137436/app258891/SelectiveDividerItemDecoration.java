/*
 * Adds dividers and edge spacing between the items of a vertical or horizontal RecyclerView list,
 * letting each item opt in through its view holder. getItemOffsets reserves room before an item
 * for leading or trailing spacing, padding and the divider's intrinsic size. onDraw then paints
 * the divider into the end of that reserved space, directly against the item's outer edge. Both
 * methods consult shouldDrawDivider and skip adapter position 0, so the space reserved and the
 * divider drawn always match. The divider comes from the theme's listDivider attribute.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerPadding;
    private int dividerSpacing;
    private boolean selectableByDefault;
    private int orientation;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable is taken from the theme's listDivider attribute, resolved against
        // the given attribute set.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int [] { android.R.attr.listDivider });
        divider = ta.getDrawable(0);
        ta.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        Resources res = context.getResources();
        // Padding before the divider and spacing at the list ends share the same dimension value.
        dividerSpacing = dividerPadding = res.getDimensionPixelOffset(R.dimen.material_padding);
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Holders implementing Selectable decide for themselves; other holders fall back to
        // selectableByDefault, which is false unless assigned.
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return selectableByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int leftOffset = 0;
        int topOffset = 0;
        int rightOffset = 0;
        int bottomOffset = 0;
        // The first real item gets leading spacing and the last item trailing spacing; with
        // hasHeader true, position 1 is the first item. When one item is both first and last, only
        // the leading spacing applies because of the else.
        if (position == (hasHeader ? 1 : 0)) {
            topOffset = dividerSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = dividerSpacing;
        }

        // Example, vertical, spacing and padding 16 px, divider 2 px: selectable position 1 gets a
        // top offset of 16 + 16 + 2 = 34, and position 0 never gets divider space.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(leftOffset, topOffset + dividerPadding + divider.getIntrinsicHeight(), rightOffset, bottomOffset);
            } else {
                // Horizontally the leading and trailing spacing go to the left and right edges
                outRect.set(topOffset + dividerPadding + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(leftOffset, topOffset, rightOffset, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // As in getItemOffsets, adapter position 0 gets no divider, whichever child is
            // attached first.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends at the child's outer top edge, in the space getItemOffsets
                    // reserved, and follows its translation, so it moves with item animations;
                    // adding 0.5f rounds positive offsets to the nearest pixel.
                    final int bottom = child.getTop() - childParams.topMargin + (int) (child.getTranslationY() + 0.5f);
                    // Example: a child with top 200, no margin, no translation and a 2 px divider
                    // gets bounds top 198, bottom 200, spanning the list's inner width.
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's outer left edge
                    // and follows its horizontal translation.
                    final int right = child.getLeft() - childParams.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int left = right - dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * An interface which can opt items in or out of displaying a divider before them.
     */
    public interface Selectable {
        /**
         * Returning false removes both the divider and its reserved padding for that item.
         */
        public boolean isSelectable();
    }
}
