/*
 * Wraps one shared NELivePlayer behind the media controller's control interface, so that a video
 * view, its render surface, a buffering indicator and a controller can drive playback together.
 * Callers get the singleton, attach views through the setters, then call play with a context and a
 * URL. play tears down any earlier player, may wait for the video view's flow prompt, and then
 * creates and asynchronously prepares a player. SDK callbacks then update mCurrState and
 * mNextState, size the surface, toggle the buffering view and controller, and release the player
 * on completion or error. destroy releases the player and drops the view references.
 */
package cc.raldebex.raldebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.Video.NESurfaceRenderView;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.netease.neliveplayer.sdk.NELivePlayer;
import com.netease.neliveplayer.sdk.model.NESDKConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoPlayUtil implements NEMediaController.MediaPlayerControl {

    private static final String TAG = VideoPlayUtil.class.getSimpleName();
    /**
     * Lazily created shared instance. The player and the application context are held strongly,
     * but the activity and every view sit behind weak references, so the getters return null once
     * those are collected or before they are set.
     */
    static VideoPlayUtil mVideoPlayUtil;
    WeakReference<Activity> mActivity;
    WeakReference<NESurfaceRenderView> mSurfaceView;
    WeakReference<NEVideoView> mNEVideoView;
    WeakReference<View> mBuffer;
    WeakReference<NEMediaController> mNEMediaController;
    // ---------------
    // media player states
    public static final int IDLE = 0;
    public static final int INITIALIZED = 1;
    public static final int PREPARING = 2;
    public static final int PREPARED = 3;
    public static final int STARTED = 4;
    public static final int PAUSED = 5;
    public static final int STOPED = 6;
    public static final int PLAYBACKCOMPLETED = 7;
    public static final int END = 8;
    public static final int ERROR = -1;
    public static final int RESUME = 9;
    /**
     * mCurrState is the state the player has reached. mNextState records what start or pause asked
     * for. play leaves mCurrState at IDLE until onPrepared runs, so isInPlaybackState stays false
     * during preparation.
     */
    private int mCurrState = IDLE;
    private int mNextState = IDLE;
    //----------------
    Context mContext;
    /**
     * Zero means no pending seek, so a request to seek to 0 before preparing is not replayed.
     */
    private long mSeekWhenPrepared;  // recording the seek position while preparing
    /**
     * Filled from the player in onVideoSizeChanged and onPrepared. Both must be nonzero before
     * initVideoView resizes the surface, and getSnapshot sizes its bitmap from them.
     */
    public int mVideoWidth;
    public int mVideoHeight;
    /**
     * Sample aspect ratio numerator and denominator from the size callback, forwarded to the
     * render view by initVideoView.
     */
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mCurrentBufferPercentage;
    NELivePlayer mLivePlayer;
    // Viewsize
    public static final int VIDEO_SCALING_MODE_NONE = 0;
    public static final int VIDEO_SCALING_MODE_FIT = 1;
    public static final int VIDEO_SCALING_MODE_FILL = 2;
    public static final int VIDEO_SCALING_MODE_FULL = 3;
    private int mVideoScalingMode = VIDEO_SCALING_MODE_FIT;
    String mMediaType = "livestream";
    private boolean mIsPrepared;
    private boolean manualPause = false;

    private VideoPlayUtil() {

    }

    /**
     * Synchronized so two first calls cannot build two instances; hasInstance reads the field
     * without the lock.
     */
    public synchronized static VideoPlayUtil getInstance() {
        if (mVideoPlayUtil == null) {
            mVideoPlayUtil = new VideoPlayUtil();
        }
        return mVideoPlayUtil;
    }

    public static boolean hasInstance() {
        return mVideoPlayUtil != null;
    }

    /**
     * Binding happens here only if a surface is already set; setSurfaceView does the same binding
     * when the controller comes first, so either call order ends with the controller anchored.
     */
    public void setNEMediaController(NEMediaController neMediaController) {
        mNEMediaController = new WeakReference<NEMediaController>(neMediaController);
        if (getSurfaceView() != null) {
            neMediaController.setMediaPlayer(this);
            neMediaController.setAnchorView(getSurfaceView());
        }
    }

    public NEMediaController getNEMediaController() {
        if (mNEMediaController != null) {
            return mNEMediaController.get();
        }
        return null;
    }

    /**
     * Keeps the video view for the flow prompt and destroy, then registers its inner render view
     * as the output surface.
     */
    public void setSurfaceView(NEVideoView neVideoView) {
        mNEVideoView = new WeakReference<NEVideoView>(neVideoView);
        setSurfaceView(neVideoView.getNESurfaceRenderView());
    }

    public void setSurfaceView(NESurfaceRenderView surfaceView) {
        mSurfaceView = new WeakReference<NESurfaceRenderView>(surfaceView);
        if (getNEMediaController() != null) {
            getNEMediaController().setMediaPlayer(this);
            getNEMediaController().setAnchorView(surfaceView);
        }
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(callback);
        }
        // With a player already created, output moves to the new surface and the known video size
        // is applied again.
        if (mLivePlayer != null) {
            mLivePlayer.setSurface(surfaceView.getHolder().getSurface());
            initVideoView();
        }
    }

    public NESurfaceRenderView getSurfaceView() {
        if (mSurfaceView != null) {
            return mSurfaceView.get();
        }
        return null;
    }

    public void setBufferView(View view) {
        mBuffer = new WeakReference<View>(view);
    }

    public View getBufferView() {
        if (mBuffer != null) {
            return mBuffer.get();
        }
        return null;
    }

    public String getDataSource() {
        if (mLivePlayer != null) {
            return mLivePlayer.getDataSource();
        }
        return null;
    }


    /**
     * 播放
     */
    public boolean play(final Context context, final String url) {
        // Returns true when the same URL is already playing or when the new data source was
        // accepted. It returns false on null input, IOException, or while the flow prompt is
        // waiting for the user.
        if (url == null) {
            return false;
        }
        if (context == null) {
            return false;
        }
        mContext = context.getApplicationContext();
        if (context instanceof Activity) {
            mActivity = new WeakReference<Activity>(((Activity) context));
        }
        // Standard music-service broadcast asking a music player to pause, so its audio does not
        // mix with the video.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
        // Reusing the player only when the same URL is actively playing; otherwise the old player
        // is reset and released and a fresh one is built by play(url).
        if (mLivePlayer != null && url.equals(mLivePlayer.getDataSource())) {
            if (mLivePlayer.isPlaying()) {
                mLivePlayer.start();
                return true;
            }
            mLivePlayer.reset();
            mLivePlayer.release();
            mLivePlayer = null;

        } else if (mLivePlayer != null) {
            mLivePlayer.reset();
            mLivePlayer.release();
            mLivePlayer = null;
        }
        // Clears the last drawn frame before the next stream starts.
        cleanScreen();

        getSurfaceView().setZOrderOnTop(true);//显示在最上层
        getSurfaceView().setZOrderOnTop(false);
        if (getNEMediaController() != null) {
            getNEMediaController().hide();//停止播放时隐藏控制面板
        }
        // When the video view shows its flow prompt, the surface and buffering view are hidden and
        // playback is deferred until the user answers.
        if (mNEVideoView != null && mNEVideoView.get() != null && mNEVideoView.get().showFlowLayout()) {
            if (getSurfaceView() != null) {
                getSurfaceView().setVisibility(View.GONE);
            }
            if (getBufferView() != null) {
                getBufferView().setVisibility(View.GONE);
            }
            mNEVideoView.get().setOnFlowClickListener(new NEVideoView.OnFlowClickListener() {
                @Override
                public void onClick(boolean isContinue) {
                    if (isContinue) {
                        if (getSurfaceView() != null) {
                            getSurfaceView().setVisibility(View.VISIBLE);
                        }
                        if (getBufferView() != null) {
                            getBufferView().setVisibility(View.VISIBLE);
                        }
                        play(url);
                    } else {
                        if (mOnErrorListener != null) {
                            // Declining is reported through the error listener with a null player
                            // and zero codes, so listeners must not rely on those arguments.
                            mOnErrorListener.onError(null, 0, 0);
                        }
                    }
                }
            });
            return false;
        }
        return play(url);
    }

    private boolean play(String url) {
        boolean setDataSourceSuccess;
        // The SDK environment and the player are set up once per player; the listeners below stay
        // attached until release nulls mLivePlayer. The prepared listener is re-set on every call.
        if (mLivePlayer == null) {
            NELivePlayer.init(mContext, new NESDKConfig()); // 初始化播放器环境
            mLivePlayer = NELivePlayer.create();
            mLivePlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mLivePlayer.setOnCompletionListener(mCompletionListener);
            mLivePlayer.setOnErrorListener(mErrorListener);
            mLivePlayer.setOnInfoListener(mInfoListener);
            mLivePlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mLivePlayer.setOnCurrentSyncContentListener(mOnCurrentSyncContentListener);
            mLivePlayer.setBufferStrategy(1);
            mLivePlayer.setHardwareDecoder(false); // 不使用硬件解码
            mLivePlayer.setPlaybackTimeout(5L);// 设置播放超时时间
        }
        mLivePlayer.setOnPreparedListener(mPreparedListener);
        try {
            setDataSourceSuccess = mLivePlayer.setDataSource(url);// 设置播放地址
            if (getSurfaceView() != null) {
                mLivePlayer.setSurface(getSurfaceView().getHolder().getSurface());
            }
            if (getBufferView() != null) {
                getBufferView().setVisibility(View.VISIBLE);
            }
            mLivePlayer.prepareAsync();  // 准备视频播放

            // Stays IDLE until onPrepared, so seekTo defers, getCurrentPosition returns 0 and
            // getDuration returns -1 during preparation.
            mCurrState = IDLE;
            mNextState = PREPARING;
            return setDataSourceSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registered on each surface given to setSurfaceView and removed in destroy.
     */
    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mLivePlayer != null && mLivePlayer.isPlaying()) {
                mLivePlayer.setSurface(getSurfaceView().getHolder().getSurface());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

    };

    @Override
    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            mLivePlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mLivePlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * True for PREPARED, STARTED, PAUSED and PLAYBACKCOMPLETED, and for any other state except
     * ERROR, IDLE and PREPARING, as long as a player exists.
     */
    private boolean isInPlaybackState() {
        return mLivePlayer != null &&
                mCurrState != ERROR &&
                mCurrState != IDLE &&
                mCurrState != PREPARING;
    }

    public void showToast(String str) {
        if (mContext != null) {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void start() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        }
        if (isInPlaybackState()) {
            mLivePlayer.start();
            mCurrState = STARTED;
        }
        if (getSurfaceView() != null) {
            getSurfaceView().setVisibility(View.VISIBLE);
        }
        mNextState = STARTED;
    }

    @Override
    public void pause() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//取消屏幕常亮
        }
        if (isInPlaybackState() && mLivePlayer.isPlaying()) {
            mLivePlayer.pause();
            mCurrState = PAUSED;
        }
        mNextState = PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 signals that the duration is not yet known because the player is absent or not
        // prepared.
        if (isInPlaybackState()) {
            return (int) mLivePlayer.getDuration();
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mLivePlayer.isPlaying();
    }

    @Override
    public void manualPause(boolean isPauseBtnClick) {
        manualPause = isPauseBtnClick;
    }

    @Override
    public int getBufferPercentage() {
        if (mLivePlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    /**
     * Only software-decoded video can be captured. createBitmap throws when the width or height is
     * still 0, so the video size must be known first. Nothing is captured once the player is
     * released.
     */
    @Override
    public void getSnapshot() {
        if (mLivePlayer == null) {
            return;
        }
        // A decoder mode of "MediaCodec" is treated as hardware decoding and only logged; other
        // modes copy the current frame into an ARGB_8888 bitmap.
        if (mLivePlayer.getMediaInfo().mVideoDecoderMode.equals("MediaCodec")) {
            Log.d(TAG, "======= hardware decoder unsupport snapshot ========");
        } else {
            Bitmap bmp = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
            mLivePlayer.getSnapshot(bmp);

            File file = new File("/sdcard/" + "NESnapshot.jpg");
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                // The path is 22 characters long, so substring(19, 22) is its last three
                // characters, "jpg", and the JPEG branch runs with quality 100.
                if (("/sdcard/" + "NESnapshot.jpg").substring(19, 22).equals("jpg")) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                } else if (("/sdcard/" + "NESnapshot.jpg").substring(19, 22).equals("png")) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }

                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Toast.makeText(mContext, "截图成功", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMute(boolean isMute) {
        if (mLivePlayer == null) {
            return;
        }
        mLivePlayer.setMute(isMute);
    }

    @Override
    public boolean canPause() {
        // Fixed answers for the controller: pausing and seeking are always offered.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isHardware() {
        // Matches play(url), which turns hardware decoding off on every new player.
        return false;
    }

    @Override
    public boolean isPaused() {
        return mCurrState == PAUSED;
    }

    @Override
    public boolean isInBackground() {
        return false;
    }

    public void initVideoView() {
        // Does nothing until both dimensions are known. For example, 1280x720 with SAR 1:1 sets
        // the native layout size and ratio and requests a layout pass.
        if (getSurfaceView() == null) {
            return;
        }
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;

        if (videoWidth != 0 && videoHeight != 0) {
            if (getSurfaceView() != null) {
                getSurfaceView().setVideoSize(videoWidth, videoHeight); //设置native layout 大小
                getSurfaceView().setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);//设置sar
            }
            getSurfaceView().requestLayout();
        }
    }

    @Override
    public void setVideoScalingMode(int scaleMode) {
        if (getSurfaceView() != null) {
            getSurfaceView().setAspectRatio(scaleMode);
        }
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    @Override
    public String getMediaType() {
        return mMediaType;
    }

    // 解密
    NELivePlayer.OnDecryptionListener mDecryptionListener = new NELivePlayer.OnDecryptionListener() {
        @Override
        public void onDecryption(int ret) {
            Log.i(TAG, " ret = " + ret);
            if (ret == 0 || ret == 1) {
                mCurrState = PREPARING;
            }
        }
    };
    // sizechanged
    NELivePlayer.OnVideoSizeChangedListener mSizeChangedListener = new NELivePlayer.OnVideoSizeChangedListener() {

        // Width and height are read back from the player, while the sample aspect ratio comes from
        // the callback arguments; the surface is then resized.
        @Override
        public void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarNum, int sarDen) {

            // 获取native层视频宽高
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            mVideoSarNum = sarNum;
            mVideoSarDen = sarDen;
            initVideoView();
        }
    };
    NELivePlayer.OnPreparedListener mPreparedListener = new NELivePlayer.OnPreparedListener() {
        @Override
        public void onPrepared(NELivePlayer mp) {
            // A pause asked for while preparing is kept, so the player stays paused.
            mCurrState = mNextState == PAUSED ? PAUSED : PREPARED;
            // mNextState was just set to STARTED, so the start-or-pause block below runs on every
            // prepare, and isPaused alone chooses between start and pause.
            mNextState = STARTED;
            mIsPrepared = true;

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mLivePlayer);
            }
            if (getNEMediaController() != null) {
                getNEMediaController().setEnabled(true);
            }
            // Reads the size again in case no size-change callback arrived before preparation
            // finished.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            // Replays a seek requested during preparation, now that isInPlaybackState is true.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mNextState == STARTED) {
                // 没有暂停才启动播放
                if (!isPaused()) {
                    if (getSurfaceView() != null) {
                        mLivePlayer.setSurface(getSurfaceView().getHolder().getSurface());
                    }
                    start();
                } else {
                    pause();
                }
            }
            initVideoView();
            if (getSurfaceView() != null) {
                // 显示controller
                if (getNEMediaController() != null) {
                    // Shows the controller for 3 * 1000 ms, that is three seconds.
                    getNEMediaController().show(3 * 1000);
                }
            }
        }
    };
    // onSeekComplete
    private NELivePlayer.OnSeekCompleteListener mSeekCompleteListener =
            new NELivePlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(NELivePlayer mp) {
                    Log.i(TAG, "onSeekComplete");
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mp);
                    }
                }
            };

    private NELivePlayer.OnCompletionListener mCompletionListener = new NELivePlayer.OnCompletionListener() {

        @Override
        public void onCompletion(NELivePlayer mp) {
            // Playback end is final here: both states are marked complete, the caller's listener
            // or a toast is used, and the player is released, so playing again needs a new play
            // call.
            mCurrState = PLAYBACKCOMPLETED;
            mNextState = PLAYBACKCOMPLETED;
            if (getNEMediaController() != null) {
                getNEMediaController().hide();//播放完成时隐藏控制面板
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mLivePlayer);
            } else {
                showToast("视频中断，请切换其他线路");
            }
            release();
        }
    };

    private NELivePlayer.OnErrorListener mErrorListener = new NELivePlayer.OnErrorListener() {
        @Override
        public boolean onError(NELivePlayer mp, int what, int extra) {
            // If the caller's listener returns true, the toast and release are skipped and the
            // player is kept. Otherwise a toast is shown and the player is released. The SDK
            // always receives true.
            Log.e(TAG, "Error: " + what + "," + extra);
            mCurrState = ERROR;
            mNextState = ERROR;
            if (getNEMediaController() != null) {
                getNEMediaController().hide();//播放错误时隐藏控制面板
            }
            if (mOnErrorListener != null) {
                if (mOnErrorListener.onError(mLivePlayer, what, extra)) {
                    return true;
                }
            }
            showToast("很抱歉,视频地址出现错误，无法播放1");
            release();
            return true;
        }
    };

    public void setOnPreparedListener(NELivePlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * Caller-supplied listeners. The internal SDK listeners forward to them, and a null value
     * means that event is handled only internally.
     */
    private NELivePlayer.OnPreparedListener mOnPreparedListener;
    private NELivePlayer.OnCompletionListener mOnCompletionListener;
    private NELivePlayer.OnErrorListener mOnErrorListener;
    private NELivePlayer.OnInfoListener mOnInfoListener;
    private NELivePlayer.OnSeekCompleteListener mOnSeekCompleteListener;

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(NELivePlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnSeekCompleteListener(NELivePlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    private NELivePlayer.OnInfoListener mInfoListener = new NELivePlayer.OnInfoListener() {
        @Override
        public boolean onInfo(NELivePlayer mp, int what, int extra) {
            // The caller's info listener is notified first for every code, before the buffering
            // view and controller are updated.
            Log.e("OnInfoListener", "------------------------what=" + what);
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }

            // The player may already have been released by a completion or error callback; the SDK
            // still gets true.
            if (mLivePlayer == null) {
                return true;
            }
            switch (what) {
                // These two codes show the buffering view.
                case 701:
                case 1001:
                    if (getBufferView() != null) {
                        getBufferView().setVisibility(View.VISIBLE);
                    }
                    break;
                // This code hides the buffering view and shows the controller for three seconds.
                case 702:
                    if (getNEMediaController() != null) {
                        getNEMediaController().show(3 * 1000);
                    }
                    if (getBufferView() != null) {
                        getBufferView().setVisibility(View.GONE);
                    }
                    break;
                case 302:
                    Log.i(TAG, "onInfo: http pull state 302 ");
                    break;
                case 206:
                    Log.i(TAG, "onInfo: http pull state 206 ");
                    break;
                // The code logs 3 as first video rendered and 10002 as first audio rendered; both
                // hide the buffering view and show the controller.
                case 3:
                    if (getBufferView() != null) {
                        getBufferView().setVisibility(View.GONE);
                    }
                    if (getNEMediaController() != null) {
                        getNEMediaController().show(3 * 1000);
                    }
                    Log.i(TAG, "onInfo: NELP_FIRST_VIDEO_RENDERED");
                    break;
                case 10002:
                    Log.i(TAG, "onInfo: NELP_FIRST_AUDIO_RENDERED");
                    if (getNEMediaController() != null) {
                        getNEMediaController().show(3 * 1000);
                    }
                    if (getBufferView() != null) {
                        getBufferView().setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    // Sync 回调
    private NELivePlayer.OnCurrentSyncContentListener mOnCurrentSyncContentListener = new NELivePlayer.OnCurrentSyncContentListener() {
        @Override
        public void onCurrentSyncContent(List<String> message) {
            // Joins each line with CRLF for one log entry; for example, ["a", "b"] becomes
            // "a\r\nb\r\n".
            StringBuffer result = new StringBuffer();
            for (String p : message) {
                result.append(p + "\r\n");
            }
            Log.i(TAG, "onCurrentSyncContent,收到同步信息:" + result.toString());
        }

    };

    /**
     * 释放播放器
     */
    private void release() {
        // pause runs first so the keep-screen-on flag is cleared. mCurrState returns to IDLE, and
        // the next play call builds a new player through play(url).
        if (mLivePlayer != null) {
            pause();
            mLivePlayer.reset();
            mLivePlayer.release();
            mLivePlayer = null;
            mCurrState = IDLE;
        }
    }

    /**
     * Releases the player, detaches and hides the surface, clears the flow listener and hides the
     * video view's control layout, then drops the context, activity, controller, surface and
     * buffer references. showToast and the getters do nothing or return null afterwards.
     */
    public void destroy() {
        release();
        if (getSurfaceView() != null) {
            getSurfaceView().getHolder().removeCallback(callback);
            getSurfaceView().setVisibility(View.GONE);
        }

        if (mNEVideoView != null && mNEVideoView.get() != null) {
            mNEVideoView.get().setOnFlowClickListener(null);
            mNEVideoView.get().hideViewControlLayout();
        }
        // Must run before mSurfaceView is cleared, because cleanScreen reaches the render view
        // through that reference.
        cleanScreen();
        mContext = null;
        mActivity = null;
        mNEMediaController = null;
        mSurfaceView = null;
        mBuffer = null;
    }

    /**
     * Clears the render view's drawing only while it is still referenced.
     */
    public void cleanScreen() {
        if (getSurfaceView() != null) {
            final NESurfaceRenderView renderView = getSurfaceView();
            if (renderView != null && renderView instanceof NESurfaceRenderView) {
                renderView.clearDraw();
            }
        }
    }
}
