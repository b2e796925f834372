package com.garbevia.bestring.kds.ui.andon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.ui.AndonLevel;

/**
 * Builds andon-state visuals in code rather than from vector resources.
 *
 * OK draws an underline bar; WARN and UNKNOWN are solid rounded fills; STOP uses a repeating
 * hazard-stripe fill; every other level gets a dashed outline.
 */
public class AndonStyler {

    // All values in dp.
    public static final float PITCH_TILE_DP  = 12f;
    /**
     * Callers choose one of these per surface as the stripe pitch for background().
     */
    public static final float PITCH_LAMP_DP  = 14f;
    public static final float PITCH_PANEL_DP = 18f;

    private static final float CORNER_DP = 6f;
    private static final float RING_DP = 3f;
    private static final float DASH_DP = 4f;
    private static final float UNDERLINE_DP = 6f;

    private final Context context;

    public AndonStyler(Context context) {
        this.context = context;
    }

    /**
     * Background for a state: OK underline, WARN/UNKNOWN solid fill, STOP stripes at the given
     * pitch, otherwise a dashed outline.
     */
    public Drawable background(AndonLevel level, float pitchDp) {
        // Switching on a null level throws NullPointerException. OFF and any level not listed fall
        // to the dashed outline.
        switch (level) {
            case OK:
                return new UnderlineDrawable(color(R.color.kds_ok), px(CORNER_DP));
            case WARN:
                return solid(color(R.color.kds_warn));
            case STOP:
                // The pitch arrives in dp and is converted here, so HazardDrawable works only in
                // pixels; a 14dp pitch at density 2 becomes 28px.
                return new HazardDrawable(color(R.color.kds_alert), px(pitchDp));
            case UNKNOWN:
                return solid(color(R.color.kds_info));
            default:
                return outline(color(R.color.kds_hair));
        }
    }

    /** Ink colour for a state — corroborates the fill tone. */
    public int ink(AndonLevel level) {
        switch (level) {
            case WARN: return color(R.color.kds_warn_ink);
            case UNKNOWN: return color(R.color.kds_info_ink);
            case STOP: return color(R.color.kds_alert_ink);
            case OFF: return color(R.color.kds_ink2);
            default: return color(R.color.kds_ink);
        }
    }

    /** Tinted glyph for a state; OK uses the OK colour, others their ink colour. */
    public Drawable glyph(AndonLevel level) {
        // OK is special-cased because ink(OK) falls to the default ink, not the OK colour.
        return new GlyphDrawable(level, level == AndonLevel.OK ? color(R.color.kds_ok) : ink(level),
                px(RING_DP));
    }

    private Drawable solid(int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(px(CORNER_DP));
        return d;
    }

    private Drawable outline(int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setCornerRadius(px(CORNER_DP));
        // The stroke width is truncated to whole pixels. Dash and gap are both 4dp, so the pattern
        // is even.
        d.setStroke((int) px(RING_DP), stroke, px(DASH_DP), px(DASH_DP));
        return d;
    }

    private int color(int res) {
        return ContextCompat.getColor(context, res);
    }

    /**
     * The result is dp times display density, for example 6dp at density 2 gives 12px. Every
     * drawable size passes through here.
     */
    public float px(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
