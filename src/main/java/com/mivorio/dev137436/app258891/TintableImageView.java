/*
 * Provides an ImageView that tints its image with a color state list taken from an attribute. The
 * constructors with an attribute set load that list; applyTint then picks the color for the
 * current drawable state. drawableStateChanged reapplies the tint when the state changes and the
 * list depends on state. The one-argument constructor reads no attributes, so that view gets no
 * tint.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintColors;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintColors != null) {
            // Uses the color matching the current drawable state, or 0 when no state matches,
            // blended with SRC_IN so the image's shape keeps only the tint color.
            setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                int colorsResId = arr.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources; without one the attribute
                // is read as an inline color list.
                if (colorsResId != 0) {
                    tintColors = AppCompatResources.getColorStateList(context, colorsResId);
                } else {
                    tintColors = arr.getColorStateList(R.styleable.TintableImageView_tint);
                }
                arr.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Lists that hold a single color need no reapplying, since their color does not change
        // with state.
        if (tintColors != null && tintColors.isStateful()) {
            applyTint();
        }
    }
}
