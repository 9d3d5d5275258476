// Stand-in for DanmakuFlameMaster (a danmaku renderer), which no registry serves here: written
// from our callers (not from the library).
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Measures and draws one danmaku: its text (spans not styled), padding and optional border. */
public class SpannedCacheStuffer {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** Width of the danmaku including padding, in px. */
    public float measureWidth(BaseDanmaku d) {
        apply(d);
        return paint.measureText(text(d), 0, text(d).length()) + 2 * d.padding;
    }

    /** Height of the danmaku including padding, in px. */
    public float measureHeight(BaseDanmaku d) {
        apply(d);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent + 2 * d.padding;
    }

    /** Draws the danmaku with its top-left corner at (left, top). */
    public void drawDanmaku(Canvas canvas, BaseDanmaku d, float left, float top) {
        float w = measureWidth(d);
        float h = measureHeight(d);
        apply(d);
        canvas.drawText(text(d), 0, text(d).length(), left + d.padding, top + d.padding - paint.getFontMetrics().ascent, paint);
        if (d.borderColor != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(d.borderColor);
            canvas.drawRect(left, top, left + w, top + h, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void apply(BaseDanmaku d) {
        paint.setTextSize(d.textSize > 0 ? d.textSize : 25);
        paint.setColor(d.textColor);
    }

    private static CharSequence text(BaseDanmaku d) {
        return d.text == null ? "" : d.text;
    }
}
