/*
 * Shows one video article: the video plays in a top panel, and a scrolling content row holds the
 * title, date, counts, tags and up to three recommended videos, with comments coming from the base
 * list activity. Intent extras supply the id, an optional url, an optional ArticleInfo and a start
 * rectangle; a non-empty url makes animVideoView grow the player from that rectangle to full width
 * before the details appear. initViewDate starts both network requests, whose results land in
 * mArticleInfo and listArticle, and getContentView applies both fields again when it inflates the
 * row, so a reply that arrives first is not lost. Playback goes through mVideoPlayUtil, which
 * stopVideo destroys and sets to null; the null checks elsewhere rely on that.
 */
package cc.raldebex.raldebex.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.base.BaseCommentListActivity;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.Tag;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.FlowLayout;
import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoDetailsActivity extends BaseCommentListActivity {
    View viewBg, rlVideoDetails, videoProgress, rlVideoTitle;
    RelativeLayout rlVideo;
    ImageView ivVideoImage;
    NEVideoView surfaceVideo;
    NEMediaController NEController;
    String id;
    String url;
    /**
     * Screen rectangle the video grows from, in pixels; each value is 0 when the launching intent
     * did not carry it.
     */
    int startY, startWidth, startHieght;
    ImageView ivBack, ivBackVideo;
    TextView tvVideoTitle;
    VideoPlayUtil mVideoPlayUtil;
    ArticleInfo mArticleInfo;
    TextView tvTitle, tvDate, tvCommentNum1, tvReadNum, tvRecommendText;
    LinearLayout llRecommend;
    FlowLayout flRelevant;
    /**
     * Latest recommendations: an empty list from initDate until netGetRecommend replaces it with
     * whatever the server returned.
     */
    List<ArticleInfo> listArticle;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    @Override
    protected void initView() {
        super.initView();

        ivVideoImage = findViewById(R.id.ivVideoImage);
        rlVideoDetails = findViewById(R.id.rlVideoDetails);

        viewBg = findViewById(R.id.viewBg);
        ivBack = findViewById(R.id.ivBack);

        // Integer division runs before the multiply, so a 1080 px width gives 1080 / 16 = 67, then
        // 67 * 9 = 603, not 607.5.
        int hieght = DensityUtil.getScreenWidth(this) / 16 * 9;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, hieght);
        ivVideoImage.setLayoutParams(layoutParams);

        rlVideo = findViewById(R.id.rlVideo);
        surfaceVideo = findViewById(R.id.surfaceVideo);
        NEController = findViewById(R.id.NEController);
        videoProgress = findViewById(R.id.videoProgress);
        rlVideoTitle = findViewById(R.id.rlVideoTitle);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        ivBackVideo = findViewById(R.id.ivBackVideo);
    }


    @Override
    protected void initDate() {
        super.initDate();
        listArticle = new ArrayList<>();
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        id = intent.getStringExtra("id");
        url = intent.getStringExtra("url");
        mArticleInfo = (ArticleInfo) intent.getSerializableExtra("mArticleInfo");

        // Defaults of 0 match the short startAction form, which passes no start rectangle.
        startY = intent.getIntExtra("startY", 0);
        startWidth = intent.getIntExtra("startWidth", 0);
        startHieght = intent.getIntExtra("startHieght", 0);
    }

    @Override
    protected void initViewDate() {
        super.initViewDate();
        isShowTitle(false);

        // A url means the caller supplied a start rectangle and wants the grow animation.
        // Otherwise the player gets its final 16:9 size at once and plays the article's video_url,
        // if there is one.
        if (url != null && !"".equals(url)) {
            animVideoView();
        } else {
            int hieght = DensityUtil.getAbsolutelyScreenWidth(this) / 16 * 9;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, hieght);
            rlVideo.setLayoutParams(layoutParams);
            if (mArticleInfo != null && mArticleInfo.video_url != null) {
                play(mArticleInfo.video_url);
            }
        }

        // The two requests are independent and either may finish first; both write to fields that
        // getContentView reads.
        netGetVideoDetails();
        netGetRecommend();
    }


    @Override
    protected void initListener() {
        super.initListener();
        ivVideoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts playback only when nothing is already playing. The article's video_url is
                // preferred over the url extra.
                if ((mArticleInfo != null || url != null) && mVideoPlayUtil == null) {
                    play(mArticleInfo != null ? mArticleInfo.video_url : url);
                }
            }
        });

        ivBackVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow in the video title bar only leaves full screen; calling
                // fullScreen while mIsFullScreen is set is how this class returns to the normal
                // layout.
                if (NEController.mIsFullScreen) {
                    NEController.fullScreen();
                }
            }
        });
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_video_details;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }
    }

    @Override
    public boolean hasContentView() {
        return true;
    }

    /**
     * Needs the row views bound by getContentView. Runs from there after inflation and again when
     * fresh details arrive, and does nothing without an article. c_time is read as seconds and
     * multiplied by 1000 for Date; if it does not parse, the date text is left as it was.
     */
    public void initDetails() {
        if (mArticleInfo != null) {
            mErrorViewUtil.close();
            ivVideoImage.setImageURI(mArticleInfo.small_img == null ? null : Uri.parse(mArticleInfo.small_img));
            tvTitle.setText(mArticleInfo.getTitle());
            tvCommentNum.setText(mArticleInfo.comment_num == null ? "0" : mArticleInfo.comment_num);
            tvCommentNum1.setText(mArticleInfo.comment_num == null ? "0" : mArticleInfo.comment_num);
            tvReadNum.setText(mArticleInfo.see_num != null ? mArticleInfo.see_num : "0");
            tvVideoTitle.setText(mArticleInfo.getTitle());
            try {
                Date date = new Date(Long.parseLong(mArticleInfo.c_time) * 1000);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                tvDate.setText(format.format(date));
            } catch (Exception e) {
            }
            initTab();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop destroys the player and clears the field, so this restart only applies after a
        // pause that did not reach onStop.
        if (mVideoPlayUtil != null && mVideoPlayUtil.canPause()) {
            mVideoPlayUtil.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopVideo();
        mVideoPlayUtil = null;
    }

    /**
     * Passes a null url and a zero rectangle, so the new screen skips the grow animation.
     */
    public static void startAction(Context context, String id, ArticleInfo mArticleInfo) {
        startAction(context, id, mArticleInfo, null, 0, 0, 0);
    }

    public static void startAction(Context context, String id, ArticleInfo mArticleInfo, String url,
                                   int startY, int startWidth, int startHieght) {
        Intent intent = new Intent(context, VideoDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("mArticleInfo", mArticleInfo);
        intent.putExtra("startY", startY);
        intent.putExtra("startWidth", startWidth);
        intent.putExtra("startHieght", startHieght);
        intent.putExtra("url", url);
        context.startActivity(intent);
        // With a url the context must be an Activity. Removing the window transition leaves the
        // grow animation as the only visible motion.
        if (url != null && !"".equals(url)) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Starts the grow effect. The player is first laid out at the start size, centred
     * horizontally, and then scaled rather than resized. Example with a 1080 px screen and a
     * 540x304 start: scaleX goes to 1080/540 = 2 and scaleY to 603/304 ≈ 1.98. The y value
     * animates from startY to (603 - 304) / 2 = 149.5. Scaling pivots on the centre, so the scaled
     * view's top ends at 0.
     */
    public void animVideoView() {
        // The root is made transparent so the launching screen shows through until viewBg fades
        // in.
        moveRootView.setBackgroundColor(Color.TRANSPARENT);
        rlVideoDetails.setVisibility(View.GONE);
        rlVideo.setVisibility(View.VISIBLE);
        play(url);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (startWidth, startHieght);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rlVideo.setLayoutParams(layoutParams);

        AnimatorSet animatorSet = new AnimatorSet();

        float x = (float) DensityUtil.getScreenWidth(this) / startWidth - 1;
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rlVideo, "scaleX", 1, x + 1);

        float y = (float) (DensityUtil.getScreenWidth(this) / 16 * 9) / startHieght - 1;
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rlVideo, "scaleY", 1, y + 1);

        float y2 = (float) (DensityUtil.getScreenWidth(this) / 16 * 9 - startHieght) / 2;
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(rlVideo, "y", startY, y2);

        // viewBg fades from clear to opaque during the scale, covering the previous screen.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(viewBg, "alpha", 0, 1);
        animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(yAnimator).
                with(alphaAnimator);
        animatorSet.setDuration(600);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps the scaled view for real full-width 16:9 layout params and resets every
                // transform. Later layout and full-screen changes therefore work on an unscaled
                // view.
                int hieght = DensityUtil.getScreenWidth(VideoDetailsActivity.this) / 16 * 9;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, hieght);
                rlVideo.setLayoutParams(layoutParams);
                rlVideo.setY(0);
                rlVideo.setScaleY(1);
                rlVideo.setScaleX(1);
                rlVideoDetails.setVisibility(View.VISIBLE);
                NEController.show();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Each call sets the player's surface, buffer view and controller again, and registers every
     * listener anew. The title bar shows only in full screen while the controller is visible; in
     * the normal layout the page's back arrow takes its place.
     */
    public void play(String videoUrl) {
        mVideoPlayUtil = VideoPlayUtil.getInstance();
        rlVideo.setVisibility(View.VISIBLE);
        mVideoPlayUtil.setSurfaceView(surfaceVideo);
        mVideoPlayUtil.setBufferView(videoProgress);
        mVideoPlayUtil.setNEMediaController(NEController);
        surfaceVideo.setMediaController(NEController);
        mVideoPlayUtil.setMediaType("videoondemand");
        NEController.isShowLineView(false);
        NEController.isShowTimeView(true);

        NEController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                fullScreen(isFullScreen);
                if (!NEController.mIsFullScreen) {
                    rlVideoTitle.setVisibility(View.GONE);
                    ivBack.setVisibility(View.VISIBLE);
                } else {
                    ivBack.setVisibility(View.GONE);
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

        mVideoPlayUtil.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer player) {
                stopVideo();
            }
        });

        mVideoPlayUtil.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int what, int extra) {
                stopVideo();
                // A toast is shown unless the player is null and both codes are zero.
                if (player != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                return true;
            }
        });
        // toString on the url means a null videoUrl fails here.
        mVideoPlayUtil.play(this, videoUrl.toString());
    }

    /**
     * Leaves full screen first, so orientation and system bars are restored before the panel is
     * hidden. It works even with no player, because the destroy step is guarded by the null check.
     */
    public void stopVideo() {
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
     * The true branch assumes mVideoPlayUtil is set, which holds when it is reached through the
     * controller listener that play registers. Landscape is requested only when the video is at
     * least as wide as it is tall, so a portrait video stays upright. Sticky immersive flags keep
     * the bars hidden after a swipe.
     */
    public void fullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rlVideo.setLayoutParams(layoutParams);
            rlVideoDetails.setVisibility(View.GONE);
            surfaceVideo.isTouchOperation = true;
            if (mVideoPlayUtil.mVideoWidth >= mVideoPlayUtil.mVideoHeight) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION// hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Restores the same 16:9 height used before full screen and switches touch handling on
            // the surface off again.
            int hieght = DensityUtil.getAbsolutelyScreenWidth(this) / 16 * 9;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, hieght);
            rlVideo.setLayoutParams(layoutParams);
            rlVideoDetails.setVisibility(View.VISIBLE);
            surfaceVideo.isTouchOperation = false;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, Back leaves full screen instead of closing the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && NEController.mIsFullScreen) {
            NEController.fullScreen();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public View getContentView(View oldView) {
        // Inflates the row only once; a view passed back in is returned unchanged. Calling
        // initDetails and addArticle here shows data that arrived before the row existed.
        if (oldView == null) {
            oldView = LayoutInflater.from(this).inflate(R.layout.item_activity_video_details, null);

            tvRecommendText = oldView.findViewById(R.id.tvRecommendText);
            llRecommend = oldView.findViewById(R.id.llRecommend);
            flRelevant = oldView.findViewById(R.id.flRelevant);
            tvTitle = oldView.findViewById(R.id.tvTitle);
            tvDate = oldView.findViewById(R.id.tvDate);
            tvCommentNum1 = oldView.findViewById(R.id.tvCommentNum);

            tvReadNum = oldView.findViewById(R.id.tvReadNum);
            initDetails();
            addArticle(listArticle);
        }
        return oldView;
    }

    /**
     * 初始化Tab
     */
    public void initTab() {
        // Clears the flow layout before adding tags, so repeated calls do not add duplicates. Each
        // tag gets 10 dp (2 × 5 dp) of margin on its right and bottom.
        if (mArticleInfo != null && mArticleInfo.tag_ != null) {
            flRelevant.removeAllViews();
            for (Tag item : mArticleInfo.tag_) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_activity_details_tag, null);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                int margin = DensityUtil.dip2px(this, 5);
                // The view holds this same params object, so margins set after setLayoutParams
                // still apply at layout time.
                layoutParams.setMargins(0, 0, margin * 2, margin * 2);
                TextView tvName = view.findViewById(R.id.tvName);
                tvName.setText(item.tag_name);

                view.setTag(item);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tag item = (Tag) v.getTag();
                        if (mVideoPlayUtil != null) {
                            // Playback stops before opening the tag list, so audio does not
                            // continue behind it.
                            stopVideo();
                        }
                        ArticeRecommendListActivity.startAction(VideoDetailsActivity.this, true, item.conf,
                                item.tag_name);
                    }
                });
                flRelevant.addView(view);
            }
        }
    }

    /**
     * Returns false when the row is not inflated yet or the list is empty (the section is then
     * hidden). It returns true once cards are shown. At most three cards are used, but num rises
     * to the existing child count so that old cards get hidden. Example: 3 cards exist and 1
     * article arrives, so num = 3, card 0 is refilled and cards 1 and 2 are hidden. With no cards
     * and 5 articles, three new cards are inflated and appended.
     */
    public boolean addArticle(List<ArticleInfo> listArticle) {
        if (llRecommend != null && tvRecommendText != null) {
            if (listArticle == null || listArticle.size() == 0) {
                llRecommend.setVisibility(View.GONE);
                tvRecommendText.setVisibility(View.GONE);
            } else {
                llRecommend.setVisibility(View.VISIBLE);
                tvRecommendText.setVisibility(View.VISIBLE);
                int num = listArticle.size() > 3 ? 3 : listArticle.size();
                if (llRecommend.getChildCount() > num) {
                    num = llRecommend.getChildCount();
                }

                for (int i = 0; i < num; i++) {
                    View view = llRecommend.getChildAt(i);
                    if (listArticle.size() <= i) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else if (view == null) {
                        // Children are visited in index order, so appending the new card puts it
                        // at index i.
                        view = initArticle(view, listArticle.get(i));
                        llRecommend.addView(view);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        view = initArticle(view, listArticle.get(i));
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a given card or inflates a new one, and fills it from item. A missing count shows as
     * an empty string, and a missing image hides the image view.
     */
    public View initArticle(View view, ArticleInfo item) {
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_information_layout, null);
        }
        SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvReadNum = view.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);
        ImageView ivPlay = view.findViewById(R.id.ivPlay);

        tvTitle.setText(item.getTitle());
        tvReadNum.setText(item.see_num == null ? "" : item.see_num);
        tvCommentNum.setText(item.comment_num == null ? "" : item.comment_num);
        ivPlay.setVisibility(View.VISIBLE);

        if (item.small_img == null) {
            ivImage.setVisibility(View.GONE);
        } else {
            ivImage.setImageURI(item.small_img);
            ivImage.setVisibility(View.VISIBLE);
        }

        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops this video before opening the picked one. The short startAction form is
                // used, so that screen opens without the grow animation.
                stopVideo();
                ArticleInfo article = (ArticleInfo) v.getTag();
                startAction(VideoDetailsActivity.this, article.id, article);
            }
        });
        return view;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void changeCommentNum(int num) {
        // Updates both the count inside the scrolling content and the tvCommentNum field inherited
        // from the base class. The content row may not be inflated yet; initDetails fills it then.
        if (tvCommentNum1 != null)
            tvCommentNum1.setText("" + num);
        tvCommentNum.setText("" + num);
    }

    @Override
    public void share() {
        // Uses the article title when it is known and a fixed sentence otherwise. The link is
        // fen_url when it is non-empty; otherwise it is a detail page built from id.
        ShareUtils.share(this, "乐球吧-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。", mArticleInfo != null ?
                mArticleInfo.getTitle() : "我正在乐球吧观看比赛", mArticleInfo != null && mArticleInfo.fen_url != null
                && !"".equals(mArticleInfo.fen_url) ? mArticleInfo.fen_url
                : "https://m.sportsapp.example/video/detail/" + id + ".html",
                R.mipmap.icon_share_logo);
    }

    @Override
    public String getFollowType() {
        return "2";
    }

    @Override
    public String getCommentType() {
        return "2";
    }

    @Override
    public boolean showLoginDialog() {
        // Returns true when the user is not logged in and the dialog was shown, and false when
        // logged in so the caller can go ahead. The negative button carries the confirm label: it
        // pauses the video and opens LoginActivity. The positive button only dismisses the dialog.
        if (!SPUserDate.isLogin()) {
            MyDialog.Builder builder = new MyDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("你还没有登录,是否登录?");
            builder.setNegativeButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mVideoPlayUtil != null) {
                                mVideoPlayUtil.pause();
                            }
                            Intent intent = new Intent(VideoDetailsActivity.this, LoginActivity.class);
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
            return true;
        }
        return false;
    }

    public void netGetVideoDetails() {
        // The loading view is shown only when no article came with the intent, so passed-in data
        // stays visible during the refresh.
        if (mArticleInfo == null) {
            mErrorViewUtil.showLoadding();
        }

        String detailsUrl = HttpManage.BASE_URL + "V1_5/Video/detail/id/" + id;
        // On success the returned article replaces mArticleInfo, and the list is told to rebind. A
        // null result or a network error shows the error view, even over details already on
        // screen.
        HttpManage.request(HttpManage.createApi().art_detail(detailsUrl), this, false, new HttpManage.ResultListener<ArticleInfo>
                () {
            @Override
            public void success(ArticleInfo item) {
                if (item != null) {
                    mErrorViewUtil.close();
                    mArticleInfo = item;
                    initDetails();
                    notifyDataSetChanged();
                } else {
                    mErrorViewUtil.showError(getResources().getString(R.string.data_error));
                }
            }

            @Override
            public void error(int code, String error) {
                mErrorViewUtil.showError(getResources().getString(R.string.data_net_error));
            }
        });
    }

    //获取推荐文章
    public void netGetRecommend() {
        // Errors are ignored, which leaves the section hidden. A reply that comes before the row
        // is inflated is kept in listArticle and applied later by getContentView.
        HttpManage.request(HttpManage.createApi().video_relevant(id), this, false,
                new HttpManage.ResultListener<List<ArticleInfo>>() {
                    @Override
                    public void success(List<ArticleInfo> articles) {
                        listArticle = articles;
                        addArticle(listArticle);
                    }

                    @Override
                    public void error(int code, String error) {
                    }
                });
    }
}
