/*
 * Shows a paged list of video articles from the video list endpoint, filtered by the "tag"
 * argument and, when tag is null or "0", also by the stored recommendation type. Each row has a
 * 16:9 cover that starts inline playback through the parent class's player, a share button, a row
 * click that opens the details screen, and a follow checkbox. A follow change is written to the
 * ArticleInfo at once, then sent to the server. While that request is pending the article sits in
 * mapNowNetFollow, which locks its checkbox. Follow changes that arrive on the event bus wait in
 * mapFollow until the row is next bound.
 */
package cc.raldebex.raldebex.fragment;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.base.BaseListVideoFragment;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.EvenBusFollow;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 视频列表fragment
 */
public class VideoListFragment extends BaseListVideoFragment {

    /**
     * 点击放大视频的时候发送的action在注册一下，保证视频不漏
     */
    public final  static String VIDEO_FULLSCREEN_ACTION = VideoListFragment.class.getName() + ".VIDEO_FULLSCREEN_ACTION";
    /**
     * 全屏时点击缩小按钮发送的action在注册一下，保证视频不漏
     */
    public final static String VIDEO_CLOSE_FULLSCREEN_ACTION = VideoListFragment.class.getName() + ".VIDEO_CLOSE_FULLSCREEN_ACTION";
    /**
     * 全屏时点击缩关闭视频按钮的的action在注册一下，保证视频不漏
     */
    public final static String VIDEO_CLOSE_VIDEO_ACTION = VideoListFragment.class.getName() + ".VIDEO_CLOSE_VIDEO_ACTION";

    /**
     * List filter read from the arguments; null or "0" selects the recommended list, which is the
     * only case that sends match_type.
     */
    String tag;
    /**
     * Stays null until the first successful load. getCount treats null as empty, and getView and
     * the cover listener index into this list by position.
     */
    List<ArticleInfo> listArticleInfo;
    /**
     * Follow requests still in flight, keyed by video id and created lazily in net_follow. If an
     * id is present, the checkbox listener undoes any further user change for that article.
     */
    Map<String, ArticleInfo> mapNowNetFollow;
    /**
     * Follow values posted on the event bus, keyed by video id. getView applies each one to its
     * article once and then removes it.
     */
    Map<String,String> mapFollow = new HashMap<>();

    /**
     * 推荐类型，变化后重新刷新列表
     */
    int match_type;

    @Override
    public void onResume() {
        super.onResume();
        int match_type_new = SPLable.getRecommendType();
        // initDate has already stored the current type, so this only refreshes when the stored
        // type changed while the fragment was not resumed.
        if (match_type_new != match_type) {
            match_type = match_type_new;
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void initDate() {
        super.initDate();
        // The fragment must be created with an arguments bundle, because getArguments() is
        // dereferenced directly.
        tag = getArguments().getString("tag");
        match_type = SPLable.getRecommendType();
    }

    @Override
    public void initViewDate(View mainView) {
        super.initViewDate(mainView);
        setDivider(DensityUtil.dip2px(getActivity(), 10), getResources().getColor(R.color.bg));
        setRefresh(true);
        setLoad(true);
        // Starting at 0 makes netData request page 1, whose response replaces the list instead of
        // appending to it.
        page = 0;
        netData();
    }

//  ------------------------------------------------- 父类所需参数 ------------------------------------------------

    /**
     * 返回全屏幕要发送的更新视频大小 button
     */
    @Override
    public String getFullScreenAction() {
        return VIDEO_FULLSCREEN_ACTION;
    }

    /**
     * 返回全屏幕要发送太小视频 button
     */
    @Override
    public String getCloseFullScreenAction() {
        return VIDEO_CLOSE_FULLSCREEN_ACTION;
    }

    /**
     * 返回全屏幕要发送请关闭视频button
     */
    @Override
    public String getCloseVideoAction() {
        return VIDEO_CLOSE_VIDEO_ACTION;
    }

//  -------------------------------------------------- BaseAdapter -------------------------------------------------

    @Override
    public int getCount() {
        if (listArticleInfo == null) {
            return 0;
        }
        return listArticleInfo.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Sizing runs only for newly inflated rows; recycled rows keep the height they were
            // given here.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_video_layout, null);
            SimpleDraweeView simpleDraweeView = convertView.findViewById(R.id.ivImage);
            int itemWidth = DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 28);
            // Integer division happens before the multiply. For example, width 1052 gives 1052/16
            // = 65, then 65*9 = 585 px rather than 591.
            int itemHeight = itemWidth / 16 * 9;
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
            simpleDraweeView.setLayoutParams(frameParams);
            convertView.findViewById(R.id.viewDiving).setVisibility(View.GONE);
        }

        final SimpleDraweeView simpleDraweeView = convertView.findViewById(R.id.ivImage);
        final TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvReadNum = convertView.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = convertView.findViewById(R.id.tvCommentNum);
        final CheckBox cbCollection = convertView.findViewById(R.id.cbCollection);
        ImageView ivShare = convertView.findViewById(R.id.ivShare);

        ivShare.setVisibility(View.VISIBLE);
        cbCollection.setVisibility(View.VISIBLE);
        simpleDraweeView.setImageURI(Uri.parse("res:///" + R.drawable.image_video_placeholder));

        final ArticleInfo articleInfo = listArticleInfo.get(position);
        tvTitle.setText(articleInfo.getTitle());
        tvReadNum.setText(articleInfo.see_num == null ? "" : articleInfo.see_num);
        tvCommentNum.setText(articleInfo.comment_num == null ? "" : articleInfo.comment_num);
        simpleDraweeView.setImageURI(articleInfo.small_img);
        // The cover's listener reads the row position from this tag rather than from the captured
        // parameter.
        simpleDraweeView.setTag(position);
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                ArticleInfo articleInfo = listArticleInfo.get(position);
                tvVideoTitle.setText(articleInfo.getTitle());
                // moveView is the view the parent's player is attached to. Clicking the cover that
                // is already playing only updates the title; any other cover starts playback with
                // that article's video_url.
                if (moveView != v) {
                    play(v, position, articleInfo.video_url);
                }
            }
        });

        ivShare.setTag(articleInfo);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo articleInfo = (ArticleInfo) v.getTag();
                String textTitle = articleInfo != null ? articleInfo.getTitle() : "我正在看赛台观看比赛";
                String webUrl;
                // When fen_url is null or empty, the share link falls back to a detail page built
                // from the article id.
                if (articleInfo.fen_url == null || "".equals(articleInfo.fen_url)) {
                    webUrl = "https://m.video-portal.example/video/detail/" + articleInfo.id + ".html";
                } else {
                    webUrl = articleInfo.fen_url;
                }
                ShareUtils.share(getActivity(), "看赛台-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。", textTitle, webUrl, R.mipmap.icon_share_logo);
            }
        });

        convertView.setTag(articleInfo);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo articleInfo = (ArticleInfo) v.getTag();
                int[] location = new int[2];
                rlVideo.getLocationOnScreen(location);
                // The player's top edge on screen minus the status bar height. It is passed to the
                // details screen together with the player's width and height so the playing video
                // can continue there.
                int videoY = location[1] - DensityUtil.getStateBarHeight(getActivity());
                if (mVideoPlayUtil != null && mVideoPlayUtil.isPlaying()) {
                    isStopVide = false;
                    VideoDetailsActivity.startAction(getActivity(), articleInfo.id, articleInfo, articleInfo.video_url, videoY, rlVideo.getWidth(), rlVideo.getHeight());
                    return;
                }
                VideoDetailsActivity.startAction(getActivity(), articleInfo.id, articleInfo);
            }
        });

        //防止视频关注的时候，视频滚动，造成误操作
        cbCollection.setOnCheckedChangeListener(null);

        //如果缓存中有关注情况，立刻更新并从缓存中移除
        if(mapFollow.get(articleInfo.id) != null)
        {
            // An event bus value overrides the article's own value once; removing it lets later
            // binds use is_follow.
            articleInfo.is_follow = mapFollow.get(articleInfo.id);
            mapFollow.remove(articleInfo.id);
        }

        // Only "1" counts as followed; "2" or any other value leaves the box unchecked.
        cbCollection.setChecked("1".equals(articleInfo.is_follow));
        cbCollection.setTag(articleInfo);
        cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArticleInfo articleInfo = (ArticleInfo) buttonView.getTag();
                //如果现在网络关注情况不为空就直接退出
                if (mapNowNetFollow != null && mapNowNetFollow.get(articleInfo.id) != null) {
                    if ("1".equals(articleInfo.is_follow)) {
                        if (!isChecked) {
                            buttonView.setChecked(!isChecked);
                        }
                    } else {
                        if (isChecked) {
                            buttonView.setChecked(!isChecked);
                        }
                    }
                    return;
                }
                // The new state is shown before the server answers; net_follow reverts it if login
                // is needed or the request fails.
                articleInfo.is_follow = isChecked ? "1" : "2";
                notifyDataSetChanged();
                net_follow(articleInfo, articleInfo.id, isChecked ? "1" : "2");
            }
        });

        return convertView;
    }


//    ------------------------------------------------  网络请求区  -------------------------------------------------

    /**
     * 获取视频列表
     */
    @Override
    public void netData() {
        //如果没有数据，则获取数据过程中要出现loading
        if (page == 0 && (listArticleInfo == null || listArticleInfo.size() == 0)) {
            // The loading view appears only for a first load with nothing shown. Refresh and
            // load-more with data keep the current list visible.
            mErrorViewUtil.showLoadding();
        }
        String user_id = null;
        String device = null;
        // A logged-in user sends the token as user_id and device "1"; otherwise both stay null.
        if (SPUserDate.getUserInfo() != null) {
            user_id = SPUserDate.getUserInfo().token;
            device = "1";
        }
        String match_type_net = null;
        if (tag == null || "0".equals(tag)) {
            // A match_type of 0 sends no type filter.
            if (match_type != 0) {
                match_type_net = match_type + "";
            }
        }
        // page advances before the response arrives. A failed load-more takes it back.
        HttpManage.request(HttpManage.createApi().getVideoList(++page, tag, device, user_id, match_type_net), this, false, new HttpManage.ResultListener<List<ArticleInfo>>() {
            @Override
            public void success(List<ArticleInfo> articleInfos) {
                if (articleInfos == null) {
                    // A null body is handled like an error with code 0, which shows the data error
                    // message.
                    error(0, null);
                    return;
                }
                if (listArticleInfo == null) {
                    listArticleInfo = new ArrayList<ArticleInfo>();
                }
                // page 1 means this was a refresh, so the old items are dropped before the new
                // ones are added.
                if (page == 1) {
                    listArticleInfo.clear();
                }
                listArticleInfo.addAll(articleInfos);
                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }
                // The list is non-null at this point, so this only catches an empty result, for
                // example page 1 returning no items.
                if (listArticleInfo == null || listArticleInfo.size() == 0) {
                    mErrorViewUtil.showError(getString(R.string.data_error));
                } else {
                    mErrorViewUtil.close();
                }
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String msg) {
                // The error view replaces the list only when nothing is shown. Code 0 shows the
                // data error; any other code shows the network error with its icon.
                if (listArticleInfo == null || listArticleInfo.size() == 0) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    } else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
                if (page == 1) {
                    // A failed refresh leaves page at 1, so the next load-more asks for page 2.
                    finishRefresh(false);
                } else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }


    /**
     * 关注、取关接口
     *
     * @param articleInfo  用来改变状态的
     * @param videoId      视频的id
     * @param follow       动作 1:关注 2为取消
     */
    public void net_follow(final ArticleInfo articleInfo, final String videoId, final String follow) {
        // When showLoginDialog() returns true, is_follow is set back to the opposite of the
        // requested action and no request is sent.
        if (showLoginDialog()) {
            articleInfo.is_follow = ("1".equals(follow) ? "2" : "1");
            notifyDataSetChanged();
            return;
        }
        if (mapNowNetFollow == null) {
            mapNowNetFollow = new HashMap<>();
        }
        // The entry is stored before the request starts, which locks this article's checkbox until
        // success or error removes it.
        mapNowNetFollow.put(videoId, articleInfo);
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, "2", follow, videoId), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject) {
                showToast("1".equals(follow) ? "收藏成功" : "取消收藏成功");
                // The article is read back from the map by videoId, so a rebinding of rows during
                // the request does not matter. On success it takes the requested value, and on
                // error it gets the opposite value.
                ArticleInfo articleInfo = mapNowNetFollow.get(videoId);
                mapNowNetFollow.remove(videoId);
                articleInfo.is_follow = follow;
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String msg) {
                showToast(msg);
                ArticleInfo articleInfo = mapNowNetFollow.get(videoId);
                mapNowNetFollow.remove(videoId);
                articleInfo.is_follow = ("1".equals(follow) ? "2" : "1");
                notifyDataSetChanged();
            }
        });
    }

// -------------------------------------------------- EvenBus ---------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void follow(EvenBusFollow evenBusFollow) {
        // Only events whose follow field is "2" are kept. Their type is stored as the new follow
        // value, and the rebind lets a visible row pick it up at once.
        if (!"2".equals(evenBusFollow.follow)) {
            return;
        }
        mapFollow.put(evenBusFollow.id, evenBusFollow.type);
        notifyDataSetChanged();

    }
}
