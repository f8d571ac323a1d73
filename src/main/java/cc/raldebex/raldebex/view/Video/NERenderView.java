/*
 * Contract for a video render surface: it takes frame size, sample aspect ratio and aspect mode,
 * and exposes its View.
 */
package cc.raldebex.raldebex.view.Video;

import android.view.View;

public interface NERenderView {
    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setAspectRatio(int aspectRatio);

    boolean shouldWaitForResize();

    View getView();
}
