/*
 * Displays video on a surface whose measured size is worked out by NEMeasureHelper rather than
 * taken straight from the parent's specs. The video size, sample aspect ratio and aspect mode are
 * passed on to the helper. Each change, and each surface size change, calls requestLayout so that
 * onMeasure runs again and applies the helper's new result. clearDraw paints the whole surface
 * black.
 */
package cc.raldebex.raldebex.view.Video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class NESurfaceRenderView extends SurfaceView implements NERenderView {

    /**
     * Created in initView before any layout pass, so onMeasure can always use it.
     */
    private NEMeasureHelper mMeasureHelper;
    public NESurfaceRenderView(Context context) {
        super(context);
        initView(context);
    }

    public NESurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NESurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public NESurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Every constructor runs this, so each instance has a measure helper and a registered surface
     * callback whichever way it is built.
     */
    private void initView(Context context){
        mMeasureHelper = new NEMeasureHelper(this);
        getHolder().addCallback(callback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

    }

    SurfaceHolder.Callback callback =new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.e("surfaceChanged","width="+width+";height="+height);

            // A new surface size triggers a fresh measure, so the view's size follows what the
            // helper computes for the current surface.
            requestLayout();

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored and the previous size is kept; for example, 0x720
        // reported before the width is known changes nothing.
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            // The surface buffer is fixed at the video's pixel size, and the view's measured size
            // decides how large it is shown.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs reach the result only through the helper; nothing here clamps them
        // again.
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    @Override
    public boolean shouldWaitForResize() {
        // Always reports true for this view type.
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * If the surface is not ready, lockCanvas can return null, drawColor then throws, the
     * exception is swallowed and nothing is posted.
     */
    public void clearDraw() {

        // 清除画布背景
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas();
            // 清除画布背景为黑色
            canvas.drawColor(Color.BLACK);
        } catch (Exception e) {
        } finally {
            // Only a canvas that was actually locked is posted back, which also releases the lock.
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }
}
