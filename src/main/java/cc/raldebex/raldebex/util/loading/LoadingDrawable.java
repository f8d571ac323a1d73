/*
 * Animated drawable for a spinning loading indicator. A repeating linear ValueAnimator moves
 * progress from 0 to 1 every 1333 ms, and each update invalidates, so draw hands the new value to
 * LevelLoadingRenderer. Alpha and the colour filter go to the renderer, and the intrinsic size is
 * the renderer's square size. The animator repeats without end, so it runs from start until stop
 * cancels it.
 */
package cc.raldebex.raldebex.util.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class LoadingDrawable extends Drawable implements Animatable {
    private final LevelLoadingRenderer renderer;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float progress;

    public LoadingDrawable(LevelLoadingRenderer renderer) {
        this.renderer = renderer;
        animator.setDuration(1333);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // invalidateSelf asks the attached callback, usually the view, to redraw; with no
                // callback attached nothing is redrawn.
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        renderer.draw(canvas, getBounds(), progress);
    }

    @Override
    public void setAlpha(int alpha) {
        renderer.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        renderer.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arcs cover only part of the bounds and use partial alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return renderer.size;
    }

    @Override
    public int getIntrinsicHeight() {
        return renderer.size;
    }

    @Override
    public void start() {
        // The guard stops a restart, which would jump progress back to 0.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // cancel leaves progress at its last value, so a later draw shows that frozen frame.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
