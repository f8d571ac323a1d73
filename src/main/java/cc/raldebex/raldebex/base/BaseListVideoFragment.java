/*
 * Adds inline video to the SmartRefreshLayout list base. One player overlay, rlVideo, floats over
 * the list and stays aligned with the row view passed to play, following it on every scroll and
 * stopping when that row leaves the screen. VideoPlayUtil drives playback, with NEVideoView as the
 * surface and NEMediaController as the controls. The controller's full-screen toggle calls
 * fullScreen, which resizes the overlay, hides the list and posts an EventBus message. The
 * fragment is registered on EventBus from onCreate to onDestroy and handles its subclass's
 * close-full-screen and close-video actions. stopVideo tears playback down after completion,
 * errors, scrolling away, the close action and, by default, pause.
 */
package cc.raldebex.raldebex.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.netease.neliveplayer.sdk.NELivePlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 这个基类封装了对视频的处理，继承使用，需要对RlVideo初始化位置，
 */

public abstract class BaseListVideoFragment extends BaseListFragment2 {
    protected RelativeLayout rlVideo;
    protected NEVideoView surfaceVideo;
    protected NEMediaController NEController;
    protected View videoProgress;
    protected TextView tvVideoTitle;
    protected ImageView ivBackVideo;
    protected View rlVideoTitle;
    protected VideoPlayUtil mVideoPlayUtil;
    protected View moveView;
    protected View rootView;
    /**
     * List position of the row being played, checked against the visible range in moveVideoView.
     */
    protected int position;
    /**
     * If a subclass sets this to false, the next onPause only hides the overlay and drops the
     * player and row references without destroying the player. That onPause then sets the flag
     * back to true.
     */
    protected boolean isStopVide = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the register in onCreate, so events
        // stop reaching this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isStopVide) {
            stopVideo();
        }else {
            rlVideo.setVisibility(View.GONE);
            isStopVide = true;
            mVideoPlayUtil = null;
            moveView = null;
        }
    }

    @Override
    public void initView(View rootView) {
        // super.initView finds lvData, refreshLayout and the error view first. The later steps and
        // listeners use them.
        super.initView(rootView);
        this.rootView = rootView;
        rlVideo = rootView.findViewById(R.id.rlVideo);
        surfaceVideo = rootView.findViewById(R.id.surfaceVideo);
        NEController = rootView.findViewById(R.id.NEController);
        videoProgress = rootView.findViewById(R.id.videoProgress);
        rlVideoTitle = rootView.findViewById(R.id.rlVideoTitle);
        tvVideoTitle = rootView.findViewById(R.id.tvVideoTitle);
        ivBackVideo = rootView.findViewById(R.id.ivBackVideo);
    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);
        // This is a 16:9 height for the width left after two 14dp margins, divided before
        // multiplying. For example, on a 1080px-wide screen where 28dp is 84px, (1080 - 84) / 16 =
        // 62, and 62 * 9 = 558px rather than 560.
        int videoHeight = (DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 28)) / 16 * 9;
        //设置position
        int margin = DensityUtil.dip2px(getActivity(), 14);
        // Only the height and side margins are set here. The vertical place is set later through
        // setY in moveVideoView.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, videoHeight);
        layoutParams.setMargins(margin, 0, margin, 0);
        rlVideo.setLayoutParams(layoutParams);

    }

    @Override
    public void initListener() {
        super.initListener();
        // Every scroll callback realigns the overlay with its row, and may stop the video once the
        // row is gone.
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                moveVideoView();
            }
        });

        ivBackVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only leaves full screen. Outside full screen the click does
                // nothing.
                if (NEController.mIsFullScreen) {
                    NEController.fullScreen();
                }
            }
        });
    }

    public void play(View moveView, int position, String videoUrl) {
        Log.e("playplay", "--------------play");
        //初始化播放器
        rlVideo.setVisibility(View.VISIBLE);
        // moveView and position must be set before moveVideoView, which returns early while
        // moveView is null.
        this.moveView = moveView;
        this.position = position;
        moveVideoView(); //矫正位置
        // The player wiring below is redone on each play call. It attaches the shared controller,
        // surface and buffering view to the util instance.
        mVideoPlayUtil = VideoPlayUtil.getInstance();
        mVideoPlayUtil.setNEMediaController(NEController); //添加播放控制器
        mVideoPlayUtil.setSurfaceView(surfaceVideo); // 添加播放器
        mVideoPlayUtil.setBufferView(videoProgress); // 添加缓冲控制器
        surfaceVideo.setMediaController(NEController); //控制器关联
        mVideoPlayUtil.setMediaType("videoondemand");
        NEController.isShowLineView(false);
        NEController.isShowTimeView(true);

        NEController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                BaseListVideoFragment.this.fullScreen(isFullScreen);
                // At normal size the title bar is always hidden. In full screen it shows only if
                // the controller is visible right now, and later follows the shown and hidden
                // callbacks below.
                if (!NEController.mIsFullScreen) {
                    rlVideoTitle.setVisibility(View.GONE);
                } else {
                    if (NEController.getVisibility() == View.VISIBLE) {
                        rlVideoTitle.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        NEController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                if (NEController.mIsFullScreen) {
                    rlVideoTitle.setVisibility(View.VISIBLE);
                }
            }
        });

        NEController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                rlVideoTitle.setVisibility(View.GONE);
            }
        });
        // When playback reaches its end, everything is torn down the same way as any other stop.
        mVideoPlayUtil.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer player) {
                stopVideo();
            }
        });

        mVideoPlayUtil.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int error, int extra) {
                // Playback stops in every case. The toast is skipped only when player is null and
                // both error and extra are 0, and true is returned either way.
                stopVideo();
                if(player == null ){
                    if(error ==0 ){
                        if(extra == 0){
                            return true;
                        }
                    }
                }
                showToast(getResources().getString(R.string.video_error));
                return true;
            }
        });

        mVideoPlayUtil.play(getActivity(), videoUrl.toString());

    }


    public void stopVideo() {
        // Cleared before anything else, so that moveVideoView, which can call stopVideo itself,
        // returns at once from here on.
        moveView = null;
        if (NEController.mIsFullScreen) {
            NEController.fullScreen();
        }
        rlVideo.setVisibility(View.GONE);
        // The null check means a repeat call only hides the already hidden overlay.
        if (mVideoPlayUtil != null) {
            mVideoPlayUtil.destroy();
            mVideoPlayUtil = null;
        }
    }

    /**
     * 移动视频 播放器跟随当前view
     */
    public void moveVideoView() {
        if (moveView == null) {
            return;
        }
        // In full screen the overlay is pinned at y 0, so list scrolling must neither move nor
        // stop it.
        if (NEController.mIsFullScreen) {
            return;
        }
        int[] rowLocation = new int[2];
        moveView.getLocationOnScreen(rowLocation);
        int top = rowLocation[1];
        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        // Gives the row top relative to the fragment root. For example, a row at screen y 900
        // under a root at screen y 200 puts the overlay at y 700.
        top = top - rootLocation[1];
        rlVideo.setY(top);

        // Stops once the playing row's position falls outside the list's first-to-last visible
        // range.
        if (position < lvData.getFirstVisiblePosition() || position > lvData.getLastVisiblePosition()) {
            stopVideo();
        }
        // Also stops when the overlay lies wholly above the root (height 558 with top -558 sums to
        // 0) or starts at or below the root's bottom edge. stopVideo can run twice in one call;
        // the second run only hides again.
        if (rlVideo.getHeight() + top <= 0 || top >= rootView.getHeight()) {
            stopVideo();
        }
    }


    /**
     * 切换全屏和不全屏时候控件的变化
     *
     * @param isFullScreen true为全屏
     */
    public void fullScreen(boolean isFullScreen) {
        // Going full screen hides the list, moves the overlay to y 0, sizes it to fill its parent
        // and turns on touch control for the surface.
        if (isFullScreen) {
            ((View) refreshLayout).setVisibility(View.GONE);
            // 设置全屏
            surfaceVideo.isTouchOperation = true;
            rlVideo.setY(0);
            // 切换
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rlVideo.setLayoutParams(layoutParams);


        } else {
            ((View) refreshLayout).setVisibility(View.VISIBLE);
            surfaceVideo.isTouchOperation = false;

            int width = DensityUtil.getScreenWidth(getActivity());
            int height = DensityUtil.getScreenHeight(getActivity());

            // Height is based on the shorter screen side. Leaving full screen in landscape, e.g.
            // 1920x1080, therefore gives the same size as a 1080px-wide portrait screen.
            int min = width > height ? height : width;
            int videoHeight = (min - DensityUtil.dip2px(getActivity(), 28)) / 16 * 9;
            int margin = DensityUtil.dip2px(getActivity(), 14);
            //设置postion
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, videoHeight);
            layoutParams.setMargins(margin, 0, margin, 0);
            rlVideo.setLayoutParams(layoutParams);
            // Puts the overlay back over its row, or stops playback if the row scrolled away in
            // the meantime.
            moveVideoView();

        }

        // Posted on every toggle in both directions. This fragment receives it too, and
        // onEvenBusMessage ignores it unless its action equals one of the close actions.
        EventBus.getDefault().post(new EvenbusMessage(getFullScreenAction(), isFullScreen));
    }

    /**
     * Subclasses supply their own action strings, so several instances on the same bus each react
     * only to messages whose action matches theirs.
     */
    public abstract String getCloseFullScreenAction();

    public abstract String getCloseVideoAction();

    public abstract String getFullScreenAction();

    /**
     * 根据消息的action退出全屏或关闭视频
     *
     * @param evenbusMessage 消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusMessage(EvenbusMessage evenbusMessage) {
        // Runs on the main thread. It checks the close-full-screen action first and the
        // close-video action second, and ignores anything else. Full screen is toggled off only if
        // it is currently on.
        if (getCloseFullScreenAction().equals(evenbusMessage.action)) {
            if (NEController.mIsFullScreen) {
                NEController.fullScreen();
            }
        } else if (getCloseVideoAction().equals(evenbusMessage.action)) {
            stopVideo();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_list_video;
    }
}
