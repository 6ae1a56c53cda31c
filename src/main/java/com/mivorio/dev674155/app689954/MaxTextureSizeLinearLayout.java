/*
 * Uses one draw pass of this layout to read the hardware canvas's largest bitmap width and height
 * into TextureSize, then turns its own drawing off.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
  extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // LinearLayout normally skips onDraw. Clearing that flag makes sure the first draw reaches
    // onDraw and records the limits.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setWillNotDraw(false);
  }

  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // Record the hardware canvas limits once, then stop drawing
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && 
      (canvas.isHardwareAccelerated())) {
      // Written only for a hardware-accelerated canvas on API 14 or later. Otherwise TextureSize
      // keeps whatever values it had before.
      TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
      TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
    }

    setWillNotDraw(true);
  }
}
