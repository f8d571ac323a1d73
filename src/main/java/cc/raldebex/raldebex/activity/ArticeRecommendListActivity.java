/*
 * Shows a paged list of articles or videos for one tag, loaded page by page from the server, and
 * lets video rows play inline. Inline playback uses a single overlay player (rlVideo). It is
 * placed over the tapped thumbnail and moved on every list scroll and every header or footer drag,
 * and it is stopped once that row leaves the visible area. Tapping a row's favourite box updates
 * the item at once and sends a request. The item is reverted if the user must log in or the
 * request fails, and mapNowNetFollow blocks further toggles of that id while its request runs.
 * Paging depends on netData raising page before each request: page 1 replaces the list, and a
 * failed later page lowers page again.
 */
package cc.raldebex.raldebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleListActivity2;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.EvenBusFollow;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnMultiListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ArticeRecommendListActivity extends BaseTitleListActivity2 {
    /**
     * Puts the three extras that initIntent reads back. isVideo chooses the video list endpoint
     * over the article one and adds row dividers.
     */
    public static void startAction(Context context, boolean isVideo, String tag, String title) {
        Intent i = new Intent(context, ArticeRecommendListActivity.class);
        i.putExtra("isVideo", isVideo);
        i.putExtra("tag", tag);
        i.putExtra("title", title);
        context.startActivity(i);
    }


    boolean isVideo;//区分 文章 视频
    /**
     * tag is passed unchanged to whichever list endpoint is used. A null title falls back to the
     * default title in initViewDate.
     */
    String tag, title;
    protected View rootView;
    protected RelativeLayout rlVideo;
    protected ImageView ivBackVideo;
    protected View rlVideoTitle;
    protected TextView tvVideoTitle;
    protected NEVideoView surfaceVideo;
    /**
     * Non-null only from play until stopVideo or the detail-screen branch of onPause clears it.
     * onKeyDown tests it to decide whether back should leave full screen.
     */
    protected VideoPlayUtil mVideoPlayUtil;
    protected NEMediaController NEController;
    protected View videoProgress;
    /**
     * Null until the first successful page arrives, so getCount reports zero before that.
     */
    List<ArticleInfo> listArticleInfo;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_base_list_video;
    }


    @Override
    public void onPause() {
        super.onPause();
        // isStopVideo is true unless a row click just opened the detail screen. That path does not
        // destroy the player here; it only hides the overlay, drops the reference and the playing
        // row, and resets the flag.
        if (isStopVideo) {
            stopVideo();
        } else {
            // the detail screen took over the player; only hide the overlay here
            rlVideo.setVisibility(View.GONE);
            isStopVideo = true;
            mVideoPlayUtil = null;
            moveView = null;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // moveVideoView measures the overlay's y against this view's screen position, and it stops
        // playback when that y falls outside this view's height.
        rootView = rlContent;
        rlVideo = findViewById(R.id.rlVideo);
        surfaceVideo = findViewById(R.id.surfaceVideo);
        NEController = findViewById(R.id.NEController);
        videoProgress = findViewById(R.id.videoProgress);
        rlVideoTitle = findViewById(R.id.rlVideoTitle);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        ivBackVideo = findViewById(R.id.ivBackVideo);
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        tag = intent.getStringExtra("tag");
        title = intent.getStringExtra("title");
        isVideo = intent.getBooleanExtra("isVideo", false);
    }

    @Override
    public void initViewDate() {
        super.initViewDate();
        setTitleDate(title == null ? "推荐列表" : title);
        // Overlay size: screen width minus 28dp, then 16:9 with integer division before the
        // multiply. For example, a 1080px screen at density 3 gives 1080 - 84 = 996, 996 / 16 =
        // 62, and 62 * 9 = 558px high, with 10dp margins on each side.
        int width = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 10 + 18);
        int height = width / 16 * 9;
        int m = DensityUtil.dip2px(this, 10);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(m, 0, m, 0);
        rlVideo.setLayoutParams(params);
        if (isVideo) {
            setDivider(DensityUtil.dip2px(this, 10), getResources().getColor(R.color.bg));
        }

        setRefresh(true);
        setLoad(true);
        // netData pre-increments page, so starting from 0 makes the first request ask for page 1.
        // That in turn makes its success clear the list instead of appending.
        page = 0;
        netData();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        if (listArticleInfo == null) {
            return 0;
        } else {
            return listArticleInfo.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only type "1" gets the article layout. Any other value, null included, is drawn as a
        // video row.
        if ("1".equals(listArticleInfo.get(position).type)) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return getItemViewType(position) == 0 ? initVideo(convertView, position) : initInformation(convertView, position);
    }

    /**
     * Reuses convertView when given. The row's tag holds the current item, so the single click
     * listener opens whatever item the row is bound to now, not the one it was first built for.
     */
    public View initInformation(View view, int position) {
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_information_layout, null);
        }
        SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvReadNum = view.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);

        ArticleInfo data = listArticleInfo.get(position);
        tvTitle.setText(data.title == null ? "" : data.title);
        tvReadNum.setText(data.see_num == null ? "" : data.see_num);
        tvCommentNum.setText(data.comment_num == null ? "" : data.comment_num);
        // Only a null image hides the picture. An empty string still leaves the image visible.
        if (data.small_img == null) {
            ivImage.setVisibility(View.GONE);
        } else {
            ivImage.setImageURI(data.small_img);
            ivImage.setVisibility(View.VISIBLE);
        }

        view.setTag(data);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo d = (ArticleInfo) v.getTag();
                ArticleDetailsActivity.startAction(ArticeRecommendListActivity.this, d.id, d);
            }
        });
        return view;
    }

    /**
     * The thumbnail height is set once, when the row is inflated. It uses the shorter screen side,
     * so it matches the non-full-screen overlay size computed in fullScreen(false).
     */
    public View initVideo(View view, int position) {
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_video_layout, null);
            SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
            int w = DensityUtil.getScreenWidth(this);
            int h = DensityUtil.getScreenHeight(this);
            w = w > h ? h : w;
            int height = w - DensityUtil.dip2px(this, 10 + 18);
            height = height / 16 * 9;
            ivImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        }
        SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvReadNum = view.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);
        CheckBox cbCollection = view.findViewById(R.id.cbCollection);
        ImageView ivShare = view.findViewById(R.id.ivShare);
        ivShare.setVisibility(View.VISIBLE);
        cbCollection.setVisibility(View.VISIBLE);

        ArticleInfo data = listArticleInfo.get(position);
        tvTitle.setText(data.video_title == null ? "" : data.video_title);
        tvReadNum.setText(data.see_num == null ? "" : data.see_num);
        tvCommentNum.setText(data.comment_num == null ? "" : data.comment_num);
        ivImage.setImageURI(data.small_img);

        // The thumbnail carries its list index, so the click reads the current item. If the
        // overlay already sits on this thumbnail, the check against moveView keeps a second tap
        // from restarting playback.
        ivImage.setTag(position);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = (int) v.getTag();
                ArticleInfo d = listArticleInfo.get(p);
                // The overlay title is set before play, so it is ready when full screen shows the
                // title bar.
                tvVideoTitle.setText(d.getTitle());
                if (moveView != v) {
                    play(v, p, d.video_url);
                }
            }
        });

        ivShare.setTag(data);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo data = (ArticleInfo) v.getTag();
                String title = data != null ? data.getTitle() : "我正在赛友圈观看比赛";
                // fen_url is shared when it is non-empty. Otherwise the share link is a detail
                // page address built from the item id.
                String url = data.fen_url != null && !"".equals(data.fen_url) ? data.fen_url : "https://m.sportsapp.example/video/detail/" + data.id + ".html";
                ShareUtils.share(ArticeRecommendListActivity.this, "赛友圈-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。", title, url, R.mipmap.icon_share_logo);
            }
        });

        view.setTag(data);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo d = (ArticleInfo) v.getTag();
                // Clears the flag before the detail screen opens, so the onPause that follows
                // skips stopVideo.
                isStopVideo = false;
                VideoDetailsActivity.startAction(ArticeRecommendListActivity.this, d.id, d);
            }
        });
        // The old listener is removed before setChecked. Without this, binding a recycled row to a
        // new item would fire the toggle handler and send a follow request.
        cbCollection.setOnCheckedChangeListener(null);
        // In this file "1" means favourited and "2" means not, which matches the values net_follow
        // sends.
        cbCollection.setChecked("1".equals(data.is_follow));
        cbCollection.setTag(data);
        cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArticleInfo data = (ArticleInfo) buttonView.getTag();
                // No request is in flight for this id, so the new state is applied at once and
                // sent. The else branches put the box back. That setChecked fires this listener
                // again, but the restored state matches is_follow, so nothing more happens.
                if (mapNowNetFollow == null || mapNowNetFollow.get(data.id) == null) {
                    data.is_follow = isChecked ? "1" : "2";
                    notifyDataSetChanged();
                    net_follow(data, data.id, isChecked ? "1" : "2");
                } else if ("1".equals(data.is_follow)) {
                    // a request for this item is still running; undo the toggle
                    if (!isChecked)
                        buttonView.setChecked(!isChecked);
                } else {
                    // The item is not favourited yet and its request is still running, so a check
                    // is undone.
                    if (isChecked)
                        buttonView.setChecked(!isChecked);
                }
            }
        });

        return view;
    }

    @Override
    public void initListener() {
        super.initListener();

        // The overlay's back arrow only leaves full screen. Outside full screen it does nothing.
        ivBackVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NEController.mIsFullScreen) {
                    NEController.fullScreen();
                }
            }
        });
        // Every list scroll repositions the overlay and may stop playback through moveVideoView.
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                moveVideoView();
            }
        });

        // Dragging the refresh header or footer moves the list content, so the overlay follows
        // those moves too. The refresh and load-more callbacks here are left empty.
        refreshLayout.setOnMultiListener(new OnMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
                moveVideoView();
            }

            @Override
            public void onHeaderReleased(RefreshHeader header, int headerHeight, int extendHeight) {
            }

            @Override
            public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int extendHeight) {

            }

            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {

            }

            @Override
            public void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight, int extendHeight) {
                moveVideoView();
            }

            @Override
            public void onFooterReleased(RefreshFooter footer, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterStartAnimator(RefreshFooter footer, int headerHeight, int extendHeight) {

            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {

            }

            @Override
            public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

            }
        });
    }

    /**
     * The thumbnail the overlay covers, or null when nothing plays. position is its list index,
     * which moveVideoView checks against the visible range.
     */
    View moveView;
    int position;

    /**
     * Shows and places the overlay before starting, so it appears over the tapped thumbnail. It
     * then wires the player helper to the surface, controller and buffer view, and hooks
     * completion and error to stopVideo.
     */
    public void play(View v, int p, String url) {
        rlVideo.setVisibility(View.VISIBLE);
        moveView = v;
        position = p;
        moveVideoView();
        mVideoPlayUtil = VideoPlayUtil.getInstance();
        mVideoPlayUtil.setNEMediaController(NEController);
        mVideoPlayUtil.setSurfaceView(surfaceVideo);
        mVideoPlayUtil.setBufferView(videoProgress);
        surfaceVideo.setMediaController(NEController);
        mVideoPlayUtil.setMediaType("videoondemand");//回放
        NEController.isShowLineView(false);
        NEController.isShowTimeView(true);
        NEController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean fullScreen) {
                fullScreen(fullScreen);
                // After the switch, the title bar stays hidden out of full screen. In full screen
                // it is shown only while the controller is visible.
                if (!NEController.mIsFullScreen) {
                    rlVideoTitle.setVisibility(View.GONE);
                } else if (NEController.getVisibility() == View.VISIBLE)
                    rlVideoTitle.setVisibility(View.VISIBLE);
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
        mVideoPlayUtil.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                stopVideo();
            }
        });
        mVideoPlayUtil.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer neLivePlayer, int what, int extra) {
                stopVideo();
                // The toast is skipped only when the player is null and both codes are zero.
                // Returning true marks the error as handled.
                if (neLivePlayer != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                return true;
            }
        });
        mVideoPlayUtil.play(this, url.toString());
    }

    /**
     * Clears moveView first so that later scroll callbacks neither move the overlay nor stop
     * again. Repeat calls do no harm, since destroy is guarded by the null check.
     */
    public void stopVideo() {
        moveView = null;
        if (NEController.mIsFullScreen) {
            NEController.fullScreen();
        }
        rlVideo.setVisibility(View.GONE);
        if (mVideoPlayUtil != null) {
            mVideoPlayUtil.destroy();
            mVideoPlayUtil = null;
        }
    }

    /**
     * True by default, so any pause stops playback. Only a row click sets it false, for one pause.
     */
    protected boolean isStopVideo = true;

    // keeps the video overlay on top of the playing item and stops it once the item scrolls away
    public void moveVideoView() {
        if (moveView != null) {
            if (NEController.mIsFullScreen) {
                // In full screen the overlay is pinned at y 0 and must not follow the list.
                return;
            }
            // y is the thumbnail's screen y minus rootView's screen y. For example, a thumbnail at
            // 900px under a root at 240px puts the overlay at 660.
            int[] pos = new int[2];
            moveView.getLocationOnScreen(pos);
            int y = pos[1];

            rootView.getLocationOnScreen(pos);
            y -= pos[1];
            rlVideo.setY(y);
            // Stops once the playing row's index leaves the ListView's visible range. This also
            // covers a row view that has been recycled for another item.
            if (position < lvData.getFirstVisiblePosition() || position > lvData.getLastVisiblePosition()) {
                stopVideo();
            }
            // Also stops when the overlay would lie wholly above or below rootView. For example, y
            // = -600 with a height of 558 gives -42 <= 0.
            if (y + rlVideo.getHeight() <= 0 || y >= rootView.getHeight()) {
                stopVideo();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, back first leaves full screen instead of closing the screen, but only
        // while a player exists.
        if (keyCode == KeyEvent.KEYCODE_BACK && mVideoPlayUtil != null && NEController.mIsFullScreen) {
            NEController.fullScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void fullScreen(boolean fullScreen) {
        if (fullScreen) {
            // Entering full screen hides the title bar and list, so the overlay can fill the
            // content.
            rlTitle.setVisibility(View.GONE);
            ((View) refreshLayout).setVisibility(View.GONE);
            surfaceVideo.isTouchOperation = true;
            rlVideo.setY(0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rlVideo.setLayoutParams(params);
            // Landscape is requested only when the video is at least as wide as it is tall, so
            // taller videos stay in portrait.
            if (mVideoPlayUtil.mVideoWidth >= mVideoPlayUtil.mVideoHeight)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            rlTitle.setVisibility(View.VISIBLE);
            ((View) refreshLayout).setVisibility(View.VISIBLE);
            surfaceVideo.isTouchOperation = false;
            int w = DensityUtil.getScreenWidth(this);
            int h = DensityUtil.getScreenHeight(this);
            // The shorter side gives the same 16:9 size whether or not the screen still reports
            // landscape sizes before the portrait request below.
            w = h < w ? h : w;
            int height = w - DensityUtil.dip2px(this, 10 + 18);
            height = height / 16 * 9;
            int m = DensityUtil.dip2px(this, 10);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            params.setMargins(m, 0, m, 0);
            rlVideo.setLayoutParams(params);
            // Puts the overlay back over its row, or stops playback if that row is now off screen.
            moveVideoView();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Maps an item id to the item whose follow request is in flight. It is created on the first
     * request, and each callback removes its entry.
     */
    Map<String, ArticleInfo> mapNowNetFollow;

    public void net_follow(ArticleInfo data, String cid, String isFollow) {
        // When the login dialog is shown, the optimistic flag is reverted and no request is sent.
        if (showLoginDialog()) {
            data.is_follow = "1".equals(isFollow) ? "2" : "1";
            notifyDataSetChanged();
            return;
        }
        if (mapNowNetFollow == null)
            mapNowNetFollow = new HashMap<>();
        // Recorded before the request, so onCheckedChanged blocks more toggles of this id until a
        // callback removes it.
        mapNowNetFollow.put(cid, data);
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, "2", isFollow, cid), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject object) {
                showToast("1".equals(isFollow) ? "收藏成功" : "取消收藏成功");
                ArticleInfo data = mapNowNetFollow.get(cid);
                mapNowNetFollow.remove(cid);
                data.is_follow = isFollow;
                notifyDataSetChanged();
                // Other subscribers are told the new follow state of this id.
                EventBus.getDefault().post(new EvenBusFollow("2", isFollow, cid));
            }

            @Override
            public void error(int code, String cause) {
                showToast(cause);
                ArticleInfo data = mapNowNetFollow.get(cid);
                mapNowNetFollow.remove(cid);
                // On failure the flag goes back to the opposite of the value that was sent.
                data.is_follow = "1".equals(isFollow) ? "2" : "1";
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public void netData() {
        // The full-screen loading view appears only for the very first load while the list is
        // empty.
        if (page == 0 && (listArticleInfo == null || listArticleInfo.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        // device and token are sent only when user info exists. Otherwise both stay null.
        String device = null, token = null;
        if (SPUserDate.getUserInfo() != null) {
            device = "1";
            token = SPUserDate.getUserInfo().token;
        }
        // page is raised before the call, and only the chosen branch runs, so the callbacks see
        // the page number that was requested.
        HttpManage.request(isVideo ? HttpManage.createApi().getVideoList(++page, tag, device, token, null)
                : HttpManage.createApi().getArtList(++page, tag), this, false, new HttpManage.ResultListener<List<ArticleInfo>>() {
            @Override
            public void success(List<ArticleInfo> listArticleInfos) {
                // An empty page is treated as error code 0. That shows "no data" when the list is
                // empty, and for a later page it lowers page again.
                if (listArticleInfos == null || listArticleInfos.size() == 0) {
                    error(0, null);
                    return;
                }
                if (listArticleInfo == null) {
                    listArticleInfo = new ArrayList<>();
                }
                // Page 1 replaces the list. Any later page is appended.
                if (page == 1)
                    listArticleInfo.clear();
                listArticleInfo.addAll(listArticleInfos);
                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }
                if (listArticleInfo == null || listArticleInfo.size() == 0) {
                    mErrorViewUtil.showError("没有获取到数据");
                } else {
                    mErrorViewUtil.close();
                }
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String cause) {
                // The error view appears only when nothing is listed. Code 0 means an empty
                // result, and any other code shows the network error with its icon.
                if (listArticleInfo == null || listArticleInfo.size() == 0) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getString(R.string.no_data));
                    } else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
                if (page == 1) {
                    finishRefresh(false);
                } else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }
}
