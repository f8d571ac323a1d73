/*
 * Holds the paint and geometry that LoadingDrawable uses, with the drawable supplying the
 * animation progress. size gives a 40 dp square and stroke 2.5 dp. The drawable writes alpha and
 * the colour filter straight into this object.
 */
package cc.raldebex.raldebex.util.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** Draws three nested arcs (levels) that turn at different speeds while their sweep grows and shrinks. */
public class LevelLoadingRenderer {
    final int size;
    private final float stroke;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Overall opacity from 0 to 255, set by LoadingDrawable.setAlpha; each arc scales it down.
     */
    int alpha = 255;

    public LevelLoadingRenderer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (40 * density);
        stroke = 2.5f * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    void setColorFilter(android.graphics.ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    /** progress runs 0..1 over one turn. */
    void draw(Canvas canvas, Rect bounds, float progress) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // The sweep rises from 30° at progress 0 to 270° at 0.5 and falls back; at 0.25 it is 30 +
        // 240 × 0.5, which is 150°.
        float sweep = 30 + 240 * (progress < 0.5f ? progress * 2 : (1 - progress) * 2);
        for (int i = 0; i < 3; i++) {
            // Each level sits 2.2 strokes further in, at radius−stroke, radius−3.2·stroke and
            // radius−5.4·stroke, so even the outer stroke stays inside the bounds.
            float r = radius - stroke * (1 + 2.2f * i);
            rect.set(bounds.exactCenterX() - r, bounds.exactCenterY() - r, bounds.exactCenterX() + r, bounds.exactCenterY() + r);
            // Inner arcs fade: at alpha 255 the three levels get 255, 185 and 115.
            paint.setAlpha(alpha * (255 - 70 * i) / 255);
            // Level i starts at 12 o'clock (−90°) and turns i+1 times per cycle, so the inner arc
            // spins three times as fast as the outer one.
            canvas.drawArc(rect, 360 * progress * (i + 1) - 90, sweep, false, paint);
        }
    }
}
