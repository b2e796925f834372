package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The OK shape: a bar along the bottom edge, the rest left clear. */
public class UnderlineDrawable extends Drawable {

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float heightPx;

    public UnderlineDrawable(int color, float heightPx) {
        this.heightPx = heightPx;
        bar.setColor(color);
        bar.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        canvas.drawRect(b.left, Math.max(b.top, b.bottom - heightPx), b.right, b.bottom, bar);
    }

    @Override public void setAlpha(int alpha) { bar.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { bar.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
