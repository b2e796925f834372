package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Fills with the STOP colour and draws dark diagonal stripes — the STOP shape cue, independent of colour. */
public class HazardDrawable extends Drawable {

    /**
     * 76 of 255 is about 30% opacity.
     */
    private static final int STRIPE_ALPHA = 76;   // ~30% black

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pitchPx;

    public HazardDrawable(int fillColor, float pitchPx) {
        this.pitchPx = pitchPx;
        fill.setColor(fillColor);
        fill.setStyle(Paint.Style.FILL);
        stripe.setColor(Color.argb(STRIPE_ALPHA, 0, 0, 0));
        stripe.setStyle(Paint.Style.STROKE);
        stripe.setStrokeWidth(pitchPx);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds draw nothing, which avoids a fill and clip with zero area.
        if (b.isEmpty()) return;
        canvas.drawRect(b, fill);
        // Repeating diagonal bands. The negative start offset lets the first stripe begin off-canvas
        // so we don't see a gap at the top-left.
        int saved = canvas.save();
        // Thick strokes overrun the bounds, and the clip keeps them inside.
        canvas.clipRect(b);
        float step = pitchPx * 2f;
        // Each line rises at 45° across the full height, so starting one height left of the bounds
        // covers the bottom-left corner. Running one step past the right edge fills the last band.
        // Stroke width equals the pitch and the step is twice that, so band and gap are equal; a
        // 28px pitch gives a 56px step.
        for (float x = b.left - b.height(); x < b.right + step; x += step) {
            canvas.drawLine(x, b.bottom, x + b.height(), b.top, stripe);
        }
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        stripe.setAlpha(STRIPE_ALPHA * alpha / 255);
    }
    @Override public void setColorFilter(ColorFilter cf) { fill.setColorFilter(cf); }
    @Override public int getOpacity() { return fill.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }
}
