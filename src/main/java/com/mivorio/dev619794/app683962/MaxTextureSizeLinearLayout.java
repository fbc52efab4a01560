/*
 * LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * TextureSize's static fields, then stops drawing itself.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing the flag makes onDraw run once so the
        // limits can be read.
        setWillNotDraw(false);
    }

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On API levels below 14 or a software canvas, the fields are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        /* The limits only need to be read on the first draw */
        setWillNotDraw(true);
    }
}
