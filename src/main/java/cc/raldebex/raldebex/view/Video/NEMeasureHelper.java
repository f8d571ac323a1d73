/*
 * Computes the size a video render view should take during measuring. The owner sets the video
 * size, SAR and mode, calls doMeasure with the parent's specs, then reads getMeasuredWidth and
 * getMeasuredHeight. The results stay until the next doMeasure. Until a positive video size is
 * known, it falls back to the view's minimum sizes.
 */
package cc.raldebex.raldebex.view.Video;

import android.view.View;

import cc.raldebex.raldebex.util.VideoPlayUtil;

/**
 * Works out a render view's size from the video size, its sample aspect ratio and the scaling
 * mode (VideoPlayUtil.VIDEO_SCALING_MODE_*).
 */
public class NEMeasureHelper {

    /**
     * Used only for its minimum size while no video size is set.
     */
    private View mView;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Sample aspect ratio as numerator over denominator; a zero or negative part is treated as
     * square pixels.
     */
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mAspectRatio = VideoPlayUtil.VIDEO_SCALING_MODE_FIT;
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public NEMeasureHelper(View view) {
        mView = view;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            // getDefaultSize gives the spec size for AT_MOST and EXACTLY and the minimum for
            // UNSPECIFIED.
            mMeasuredWidth = View.getDefaultSize(mView.getMinimumWidth(), widthMeasureSpec);
            mMeasuredHeight = View.getDefaultSize(mView.getMinimumHeight(), heightMeasureSpec);
            return;
        }
        // Display width of the video once its pixels are stretched by the SAR.
        float videoWidth = mVideoWidth;
        float videoHeight = mVideoHeight;
        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
            // For example, 720x576 with SAR 16:15 displays 768 wide.
            videoWidth = videoWidth * mVideoSarNum / mVideoSarDen;
        }
        boolean freeWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
        boolean freeHeight = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // -1 marks a side with no limit.
        float scaleX = freeWidth ? -1 : specWidth / videoWidth;
        float scaleY = freeHeight ? -1 : specHeight / videoHeight;
        float scale;
        switch (mAspectRatio) {
            case VideoPlayUtil.VIDEO_SCALING_MODE_NONE:
                // Native size, which may exceed the spec.
                scale = 1;
                break;
            case VideoPlayUtil.VIDEO_SCALING_MODE_FILL:
                // Fill stretches to the spec on each limited side and ignores the aspect ratio.
                mMeasuredWidth = freeWidth ? Math.round(videoWidth) : specWidth;
                mMeasuredHeight = freeHeight ? Math.round(videoHeight) : specHeight;
                return;
            case VideoPlayUtil.VIDEO_SCALING_MODE_FULL:
                // Full takes the larger scale, so one side overflows the spec: 1920x1080 into
                // 1080x1080 gives max(0.5625, 1), which is 1, keeping 1920x1080.
                scale = Math.max(scaleX, scaleY);
                break;
            default:
                // With one side free, its −1 loses to the other side's scale in max; with both
                // sides free, max is −1.
                if (scaleX < 0 || scaleY < 0) {
                    scale = Math.max(scaleX, scaleY);
                } else {
                    // Fit takes the smaller scale to keep the whole frame inside: 1920x1080 into
                    // 1080x1920 gives min(0.5625, 1.78), which is 0.5625, so 1080x608.
                    scale = Math.min(scaleX, scaleY);
                }
                break;
        }
        // A scale of −1, when no side is limited, keeps the native size.
        if (scale < 0) {
            scale = 1;
        }
        mMeasuredWidth = Math.round(videoWidth * scale);
        mMeasuredHeight = Math.round(videoHeight * scale);
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }
}
