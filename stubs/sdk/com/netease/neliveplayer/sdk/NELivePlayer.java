// Stand-in for the NetEase live player SDK: an in-memory player that decodes nothing; it plays every source as a LENGTH ms, 1280x720 clip on the main looper.
package com.netease.neliveplayer.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.neliveplayer.sdk.model.NESDKConfig;

import java.io.IOException;
import java.util.List;

public abstract class NELivePlayer {

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(NELivePlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(NELivePlayer mp, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(NELivePlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarNum, int sarDen);
    }

    public interface OnCurrentSyncContentListener {
        void onCurrentSyncContent(List<String> content);
    }

    public interface OnDecryptionListener {
        void onDecryption(int ret);
    }

    public static class MediaInfo {
        public String mVideoDecoderMode;
    }

    public static final long LENGTH = 30 * 60 * 1000L;
    private static final int SIZE = 1, PREPARED = 2, FIRST_FRAME = 3, SEEKED = 4, COMPLETED = 5;

    public static void init(Context context, NESDKConfig config) {
    }

    public static NELivePlayer create() {
        return new NELivePlayer() {
        };
    }

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener sizeListener;
    private String source;
    private boolean hardware, prepared, playing, mute;
    private long position, startedAt;
    private int width, height;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            NELivePlayer mp = NELivePlayer.this;
            switch (msg.what) {
                case SIZE:
                    width = 1280;
                    height = 720;
                    if (sizeListener != null) sizeListener.onVideoSizeChanged(mp, width, height, 1, 1);
                    break;
                case PREPARED:
                    prepared = true;
                    if (preparedListener != null) preparedListener.onPrepared(mp);
                    break;
                case FIRST_FRAME:
                    if (infoListener != null) infoListener.onInfo(mp, 3, 0);
                    break;
                case SEEKED:
                    if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(mp);
                    break;
                case COMPLETED:
                    position = LENGTH;
                    playing = false;
                    if (completionListener != null) completionListener.onCompletion(mp);
                    break;
            }
            return true;
        }
    });

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    /**
     * The listener is dropped here, so no error callback ever reaches the app, whereas the SDK
     * player reports playback failures through it.
     */
    public void setOnErrorListener(OnErrorListener l) {
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    public void setOnCurrentSyncContentListener(OnCurrentSyncContentListener l) {
    }

    public void setBufferStrategy(int strategy) {
    }

    public void setHardwareDecoder(boolean hardware) {
        this.hardware = hardware;
    }

    public void setPlaybackTimeout(long seconds) {
    }

    public boolean setDataSource(String path) throws IOException {
        if (path == null || path.length() == 0) {
            throw new IOException("no data source");
        }
        source = path;
        return true;
    }

    public String getDataSource() {
        return source;
    }

    public void setSurface(Surface surface) {
    }

    public void prepareAsync() {
        handler.sendEmptyMessage(SIZE);
        handler.sendEmptyMessage(PREPARED);
        handler.sendEmptyMessage(FIRST_FRAME);
    }

    public void start() {
        if (prepared && !playing) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            handler.sendEmptyMessageDelayed(COMPLETED, LENGTH - position);
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeMessages(COMPLETED);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, LENGTH));
        if (wasPlaying) {
            start();
        }
        handler.sendEmptyMessage(SEEKED);
    }

    public long getCurrentPosition() {
        return playing ? Math.min(LENGTH, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    /** 0 until prepared (length unknown). */
    public long getDuration() {
        return prepared ? LENGTH : 0;
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        source = null;
        prepared = playing = false;
        position = 0;
        width = height = 0;
    }

    public void release() {
        reset();
    }

    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mVideoDecoderMode = hardware ? "MediaCodec" : "Software";
        return info;
    }

    public boolean getSnapshot(Bitmap bitmap) {
        return false;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }
}
