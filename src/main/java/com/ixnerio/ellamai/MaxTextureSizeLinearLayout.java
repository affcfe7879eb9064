/*
 * A LinearLayout that, on its first draw, records the largest bitmap width and height a
 * hardware-accelerated canvas accepts into the static TextureLimits fields, then stops drawing
 * itself.
 */
package com.ixnerio.ellamai;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // LinearLayout normally skips onDraw when it has nothing to paint, so drawing is forced on
        // to get a canvas at least once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight exist from API 14, and only a hardware
        // canvas reports its texture limits.
        if(Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turns onDraw off after the first pass even when nothing was recorded, so a first draw on
        // a software canvas leaves TextureLimits untouched by this view.
        setWillNotDraw(true);
    }
}
