/*
 * Copies the hardware canvas's maximum bitmap width and height into TextureLimits on its first
 * draw. The constructors enable onDraw, which layouts skip by default.
 */
package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Subclass of {@link android.widget.LinearLayout} that records the canvas's
 * maximum bitmap size on its first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if(canvas.isHardwareAccelerated()) {
        TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
    // Turning drawing off stops further onDraw calls, so the limits are read once per view; a
    // software canvas records nothing.
    setWillNotDraw(true);
  }
}
