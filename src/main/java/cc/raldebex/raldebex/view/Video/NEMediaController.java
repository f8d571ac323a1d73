/*
 * Builds its control bar in code and drives a MediaPlayerControl. The play button pauses or
 * resumes, the seek bar maps 0..1000 onto the duration and seeks only for video on demand, and
 * full screen flips mIsFullScreen and tells its listener. While the bar is shown, mShowProgress
 * refreshes the times and bars every second, and mFadeOut hides the bar after the timeout; both
 * are posted on this view, and hide removes them. Each listener slot holds one listener, and the
 * next setter replaces it.
 */
package cc.raldebex.raldebex.view.Video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import cc.raldebex.raldebex.util.DensityUtil;

/**
 * Player controls laid over the video: play/pause, position, seek bar, duration, line switch and
 * full screen, in a bar along the bottom. It starts hidden; show() brings it up for a while.
 */
public class NEMediaController extends FrameLayout {

    /**
     * Milliseconds the bar stays up after an interaction.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * Flipped here by fullScreen; callers read it for the current mode.
     */
    public boolean mIsFullScreen = false;

    private MediaPlayerControl mPlayer;
    private View mAnchor;
    /**
     * Tracks visibility so that show and hide fire the shown and hidden listeners only on a real
     * change.
     */
    private boolean mShowing;
    /**
     * True while the thumb is held; progress updates pause so they do not fight the drag.
     */
    private boolean mDragging;

    private LinearLayout llBar;
    private ImageView ivPlay;
    private TextView tvCurrentTime;
    private SeekBar seekBar;
    private TextView tvTotalTime;
    private TextView tvLine;
    private TextView tvFullScreen;

    private OnFullScreenListener mOnFullScreenListener;
    private OnShownListener mOnShownListener;
    private OnHiddenListener mOnHiddenListener;
    private SwitchLineLitener mSwitchLineLitener;

    public NEMediaController(Context context) {
        super(context);
        initView(context);
    }

    public NEMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int pad = DensityUtil.dip2px(context, 8);
        llBar = new LinearLayout(context);
        llBar.setOrientation(LinearLayout.HORIZONTAL);
        llBar.setGravity(Gravity.CENTER_VERTICAL);
        llBar.setBackgroundColor(0x99000000);
        llBar.setPadding(pad / 2, 0, pad / 2, 0);
        // The bar takes its own clicks so they do not reach the video below.
        llBar.setClickable(true);
        // 40 dp tall, along the bottom edge.
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 40));
        barParams.gravity = Gravity.BOTTOM;
        addView(llBar, barParams);

        ivPlay = new ImageView(context);
        ivPlay.setImageResource(android.R.drawable.ic_media_play);
        ivPlay.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        llBar.addView(ivPlay, new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 36), LayoutParams.MATCH_PARENT));

        tvCurrentTime = newLabel(context, pad);
        llBar.addView(tvCurrentTime);
        seekBar = new SeekBar(context);
        // 1000 steps give positions to one part in a thousand of the duration.
        seekBar.setMax(1000);
        // Zero width with weight 1 lets the seek bar take whatever width the labels leave.
        llBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tvTotalTime = newLabel(context, pad);
        llBar.addView(tvTotalTime);
        tvLine = newLabel(context, pad);
        tvLine.setText("切换线路");
        llBar.addView(tvLine);
        tvFullScreen = newLabel(context, pad);
        llBar.addView(tvFullScreen);

        ivPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doPauseResume();
                // Restarts the hide timer, so the bar stays up 3 s after a tap.
                show(DEFAULT_TIMEOUT);
            }
        });
        tvLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitchLineLitener != null) {
                    mSwitchLineLitener.switchLine();
                }
            }
        });
        tvFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                fullScreen();
                show(DEFAULT_TIMEOUT);
            }
        });
        seekBar.setOnSeekBarChangeListener(mSeekListener);

        // Line and time views start hidden and the whole controller GONE; callers turn on what the
        // stream needs.
        isShowLineView(false);
        isShowTimeView(false);
        updateFullScreen();
        setVisibility(GONE);
    }

    private TextView newLabel(Context context, int pad) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(pad / 2, 0, pad / 2, 0);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return tv;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        // Updates the play/pause icon to the new player's state.
        updatePausePlay();
    }

    /**
     * The view the video is drawn in; the controls are not shown while it is hidden.
     */
    public void setAnchorView(View view) {
        mAnchor = view;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls and hides them after timeout ms (0 keeps them up).
     */
    public void show(int timeout) {
        // Nothing is shown while the anchor is hidden; with no anchor set, the anchor check is
        // skipped.
        if (mAnchor != null && mAnchor.getVisibility() != VISIBLE) {
            return;
        }
        if (!mShowing) {
            mShowing = true;
            setVisibility(VISIBLE);
            if (mOnShownListener != null) {
                mOnShownListener.onShown();
            }
        }
        updatePausePlay();
        // Removing before posting keeps a single progress loop; posting alone would start another
        // loop on each call.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        // Any earlier fade is cancelled, so the new timeout counts from now.
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        // Both timers stop even when the bar is already hidden.
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
        if (mShowing) {
            mShowing = false;
            setVisibility(GONE);
            if (mOnHiddenListener != null) {
                mOnHiddenListener.onHidden();
            }
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Toggles the full-screen flag first, so the listener can read mIsFullScreen.
     */
    public void fullScreen() {
        mIsFullScreen = !mIsFullScreen;
        updateFullScreen();
        if (mOnFullScreenListener != null) {
            mOnFullScreenListener.onFullScreen(mIsFullScreen);
        }
    }

    public void isShowLineView(boolean isShow) {
        tvLine.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * Position, seek bar and duration, for video on demand. When hidden the seek bar keeps its
     * space so the buttons stay on the right.
     */
    public void isShowTimeView(boolean isShow) {
        tvCurrentTime.setVisibility(isShow ? VISIBLE : GONE);
        tvTotalTime.setVisibility(isShow ? VISIBLE : GONE);
        seekBar.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A parent's enabled state does not pass down to its children, so each control is set by
        // hand.
        ivPlay.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        tvLine.setEnabled(enabled);
        tvFullScreen.setEnabled(enabled);
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            // Marks the pause as made from this button; start clears the mark.
            mPlayer.manualPause(true);
        } else {
            mPlayer.start();
            mPlayer.manualPause(false);
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        ivPlay.setImageResource(mPlayer != null && mPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateFullScreen() {
        tvFullScreen.setText(mIsFullScreen ? "退出全屏" : "全屏");
    }

    private boolean isVideoOnDemand() {
        return mPlayer != null && "videoondemand".equals(mPlayer.getMediaType());
    }

    private void setProgress() {
        // Left alone while dragging, so the thumb is not pulled back under the finger.
        if (mPlayer == null || mDragging) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A zero or negative duration leaves the bar where it is.
        if (duration > 0) {
            // Computed in long to avoid overflow: 30,000 ms of 120,000 ms gives 250.
            seekBar.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage, 0 to 100, is scaled by 10 into the 0..1000 range.
        seekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        tvCurrentTime.setText(stringForTime(position));
        tvTotalTime.setText(stringForTime(duration));
    }

    private static String stringForTime(long ms) {
        // Negative times show as 0; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            // Reschedules itself every second only while shown and not dragging; hide or a drag
            // ends the loop, and show starts it again.
            if (mShowing && !mDragging) {
                postDelayed(mShowProgress, 1000);
            }
        }
    };

    private Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Stays up while the thumb is held.
            show(0);
            // Stops the progress loop so the thumb is not overwritten; onStopTrackingTouch starts
            // it again through show.
            mDragging = true;
            removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && mPlayer != null) {
                // Preview only: the label follows the thumb, and no seek happens until release.
                tvCurrentTime.setText(stringForTime((long) mPlayer.getDuration() * progress / 1000));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // For video on demand with a known duration, progress 500 of a 120,000 ms video seeks
            // to 60,000 ms; for other media, releasing the thumb does not seek.
            if (isVideoOnDemand() && mPlayer.getDuration() > 0) {
                mPlayer.seekTo((long) mPlayer.getDuration() * bar.getProgress() / 1000);
            }
            // Restores the 3 s hide timer and restarts the progress loop.
            show(DEFAULT_TIMEOUT);
        }
    };

    /**
     * Each setter replaces the single listener; passing null clears it.
     */
    public void setOnFullScreenListener(OnFullScreenListener l) {
        mOnFullScreenListener = l;
    }

    public void setOnShownListener(OnShownListener l) {
        mOnShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        mOnHiddenListener = l;
    }

    public void setSwitchLineLitener(SwitchLineLitener l) {
        mSwitchLineLitener = l;
    }

    public interface OnFullScreenListener {
        void onFullScreen(boolean isFullScreen);
    }

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface SwitchLineLitener {
        void switchLine();
    }

    /**
     * Player operations; the controller itself calls start, pause, manualPause, isPlaying,
     * getDuration, getCurrentPosition, getBufferPercentage, seekTo and getMediaType.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isHardware();

        boolean isPaused();

        boolean isInBackground();

        void getSnapshot();

        void setMute(boolean isMute);

        void manualPause(boolean isPauseBtnClick);

        void setVideoScalingMode(int scaleMode);

        /**
         * Compared with "videoondemand" to decide whether releasing the seek bar seeks.
         */
        String getMediaType();
    }
}
