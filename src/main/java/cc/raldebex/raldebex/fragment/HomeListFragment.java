/*
 * Feeds a paged home list made of an optional banner carousel row, an optional hot-match carousel
 * row, and then one row per article; an article with type "1" is drawn as an information row and
 * any other article as a video row. netData asks HttpManage for the next page by pre-incrementing
 * page. Page 1 replaces the banners, matches and articles, while later pages only append articles;
 * it then finishes the refresh or load-more state and redraws the list. getCount, getItemViewType
 * and getView share one offset rule: each non-empty header list takes one list position ahead of
 * the articles. onResume starts a refresh when the stored recommend type has changed, and
 * onDestroy cleans both carousel helpers.
 */
package cc.raldebex.raldebex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.VideoDetailsActivity;
import cc.raldebex.raldebex.base.BaseListVideoFragment;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.Banner;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.NetHomeModel;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.TimeUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.view.banner.HomeBinnerViewPagerUtil;
import cc.raldebex.raldebex.view.banner.HomeMatchBinerViewPagerUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeListFragment extends BaseListVideoFragment {

    /**
     * Prefixing each action with the fully qualified class name keeps it apart from actions built
     * the same way in other classes; the three getters below hand these strings to the base class.
     */
    public static final String VIDEO_FULLSCREEN_ACTION = HomeListFragment.class.getName() + ".VIDEO_FULLSCREEN_ACTION";
    public static final String VIDEO_CLOSE_FULLSCREEN_ACTION = HomeListFragment.class.getName() + ".VIDEO_CLOSE_FULLSCREEN_ACTION";
    public static final String VIDEO_CLOSE_VIDEO_ACTION = HomeListFragment.class.getName() + ".VIDEO_CLOSE_VIDEO_ACTION";

    /**
     * Header and article data. The banner and match lists are refilled only when page 1 is loaded,
     * while articles grow with every page.
     */
    List<Banner> listBanner;
    List<MatchInfo> listMatch;
    List<ArticleInfo> listArticleInfo;

    /**
     * match_count comes from the page-1 response and is shown in the match row. match_type is the
     * stored recommend type, where 0 means no type parameter is sent. tag comes from the fragment
     * arguments.
     */
    int match_count;
    int match_type;
    String tag;

    HomeBinnerViewPagerUtil mHomeBinnerViewPagerUtil;
    HomeMatchBinerViewPagerUtil mHomeMatchBinerViewPagerUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Compares the stored recommend type with the one this list last loaded with; for example,
        // if it changed from 0 to 2 while the fragment was paused, match_type becomes 2 and a
        // refresh is triggered.
        int recommendType = SPLable.getRecommendType();
        if (recommendType != match_type) {
            match_type = recommendType;
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void initDate() {
        // The lists are created here because getCount reads listArticleInfo without a null check.
        match_type = SPLable.getRecommendType();

        Bundle arguments = getArguments();
        // The arguments must be set. A missing "tag" leaves tag null, and netData then sends the
        // match type instead of the tag.
        tag = arguments.getString("tag");

        listBanner = new ArrayList<>();
        listMatch = new ArrayList<>();
        listArticleInfo = new ArrayList<>();
        super.initDate();
    }

    @Override
    public void initViewDate(View contentView) {
        super.initViewDate(contentView);

        setRefresh(true);
        setLoad(true);

        // netData pre-increments page, so starting at 0 makes the first request ask for page 1.
        page = 0;

        netData();
    }

    @Override
    public String getFullScreenAction() {
        return VIDEO_FULLSCREEN_ACTION;
    }

    @Override
    public String getCloseFullScreenAction() {
        return VIDEO_CLOSE_FULLSCREEN_ACTION;
    }

    @Override
    public String getCloseVideoAction() {
        return VIDEO_CLOSE_VIDEO_ACTION;
    }

    @Override
    public int getViewTypeCount() {
        // Four view types, numbered 0 to 3 by the TYPE_ constants; every value from
        // getItemViewType must fall in that range.
        return 4;
    }

    /**
     * 如果有轮播图就显示为一个item
     * 如果有热门的场次就显示为一个item
     */
    @Override
    public int getCount() {
        // Example: 3 banners, no matches and 5 articles give 1 + 0 + 5 = 6 rows.
        int number = 0;
        if (this.listBanner != null && this.listBanner.size() != 0) {
            number += 1;
        }

        if (this.listMatch != null && this.listMatch.size() != 0) {
            number += 1;
        }

        number += this.listArticleInfo.size();

        return number;
    }

    static final int TYPE_BANNER = 0;
    static final int TYPE_MATCH = 1;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_INFORMATION = 3;

    @Override
    public int getItemViewType(int position) {

        // Each non-empty header list takes one position and is then subtracted. With both headers
        // present, position 0 is the banner, 1 is the match row and 2 maps to article 0.
        if (this.listBanner != null && this.listBanner.size() != 0) {
            if (position == 0) {
                return TYPE_BANNER;
            }
            position -= 1;
        }

        if (this.listMatch != null && this.listMatch.size() != 0) {
            if (position == 0) {
                return TYPE_MATCH;
            }
            position -= 1;
        }

        ArticleInfo articleInfo = this.listArticleInfo.get(position);
        // Putting the literal first makes a null type fall through to TYPE_VIDEO instead of
        // throwing.
        if ("1".equals(articleInfo.type)) {
            return TYPE_INFORMATION;
        }

        return TYPE_VIDEO;
    }


    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {

        // The type is worked out again here, so a recycled contentView belongs to the same row
        // type and its layout can be reused.
        int itemViewType = getItemViewType(position);
        if (itemViewType == TYPE_BANNER) {
            contentView = initBanner(contentView);

        } else if (itemViewType == TYPE_MATCH) {
            contentView = initMatchBanner(contentView);

        } else if (itemViewType == TYPE_VIDEO || itemViewType == TYPE_INFORMATION) {

            // This is the same header offset as in getItemViewType, turning a list position into
            // an index into listArticleInfo.
            if (this.listBanner != null && this.listBanner.size() != 0) {
                position -= 1;
            }

            if (this.listMatch != null && this.listMatch.size() != 0) {
                position -= 1;
            }


            if (itemViewType == TYPE_VIDEO) {
                contentView = initVideo(contentView, position);
            } else {
                contentView = initInformation(contentView, position);

            }

        }

        return contentView;
    }


    /**
     * A new view and helper are built only when nothing is recycled; a recycled banner view is
     * returned unchanged. The helper is also kept in a field so onDestroy can clean it.
     */
    public View initBanner(View contentView) {
        if (contentView == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.view_binner_viewpager, null);
            HomeBinnerViewPagerUtil binnerViewPagerUtil = new HomeBinnerViewPagerUtil(contentView, this.listBanner);
            binnerViewPagerUtil.setIsShowNumberIcon(false);
            binnerViewPagerUtil.setIsTogglePage(false);
            contentView.setTag(binnerViewPagerUtil);

            this.mHomeBinnerViewPagerUtil = binnerViewPagerUtil;
            this.mHomeBinnerViewPagerUtil.upData();
        }
        return contentView;
    }

    public View initMatchBanner(View contentView) {
        if (contentView == null) {
            // Only the inner view_Binner is handed to the helper; the date and count text views
            // sit outside it.
            contentView = LayoutInflater.from(mContext).inflate(R.layout.item_match_home_match_binner, null);
            View view_Binner = contentView.findViewById(R.id.view_Binner);
            HomeMatchBinerViewPagerUtil matchViewPagerUtil = new HomeMatchBinerViewPagerUtil(view_Binner, this.listMatch);
            contentView.setTag(matchViewPagerUtil);
            this.mHomeMatchBinerViewPagerUtil = matchViewPagerUtil;

            this.mHomeMatchBinerViewPagerUtil.upData();

        }


        // The date and count text are set on every call, even for a recycled view, so the text
        // follows the latest match_count after a refresh.
        TextView tvNowDate = contentView.findViewById(R.id.tvNowDate);
        TextView tvHotMatchNum = contentView.findViewById(R.id.tvHotMatchNum);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The text is built as "MM月dd日", a tab, "周" and the weekday label that TimeUtil maps from
        // Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday).
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        tvNowDate.setText(sdf.format(calendar.getTime()) + "\t周" + TimeUtil.getMapWeek().get(calendar.get(Calendar.DAY_OF_WEEK)));
        tvHotMatchNum.setText("今日共有" + this.match_count + "场热门比赛");
        tvHotMatchNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches MainActivity to tab 1, then posts an EventBus message carrying
                // SWITCH_TAB_ACTION and the value 2 to TabMatchFragment.
                MainActivity.SwitchTab(getActivity(), 1);

                EvenbusMessage message = new EvenbusMessage(TabMatchFragment.SWITCH_TAB_ACTION, 2);
                EventBus.getDefault().post(message);

            }
        });

        return contentView;
    }

    public View initInformation(View contentView, int position) {
        if (contentView == null) {
            // The layout is inflated only when nothing is recycled; every field below is set again
            // on each call.
            contentView = LayoutInflater.from(mContext).inflate(R.layout.item_information_layout, null);

        }

        SimpleDraweeView ivImage = contentView.findViewById(R.id.ivImage);
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        TextView tvReadNum = contentView.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = contentView.findViewById(R.id.tvCommentNum);
        ArticleInfo articleInfo = this.listArticleInfo.get(position);
        // Null counts or titles show as empty text rather than the word "null".
        tvTitle.setText(articleInfo.title == null ? "" : articleInfo.title);
        tvReadNum.setText(articleInfo.see_num == null ? "" : articleInfo.see_num);
        tvCommentNum.setText(articleInfo.comment_num == null ? "" : articleInfo.comment_num);

        // Visibility is set in both branches because a recycled view may have been hidden by an
        // article that had no image.
        if (articleInfo.small_img == null) {
            ivImage.setVisibility(View.GONE);
        } else {
            ivImage.setImageURI(articleInfo.small_img);

            ivImage.setVisibility(View.VISIBLE);
        }


        // The article is stored in the view tag so the listener opens the article now bound to
        // this row, not the one from when the view was first made.
        contentView.setTag(articleInfo);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo info = (ArticleInfo) v.getTag();
                ArticleDetailsActivity.startAction(getActivity(), info.id, info);
            }
        });
        return contentView;
    }


    public View initVideo(View contentView, int position) {

        if (contentView == null) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.item_video_layout, null);
            SimpleDraweeView ivImage = contentView.findViewById(R.id.ivImage);
            // The image height comes from the shorter screen side minus 28dp, at 16:9. For
            // example, a 1080x1920 screen at density 3 gives 1080 - 84 = 996, then 996 / 16 = 62
            // by integer division, then 62 * 9 = 558px. This runs only when the view is inflated.
            int screenWidth = DensityUtil.getScreenWidth(getActivity());
            int screenHeight = DensityUtil.getScreenHeight(getActivity());

            int itemWidth = screenHeight > screenWidth ? screenWidth: screenHeight;

            itemWidth = itemWidth - DensityUtil.dip2px(getActivity(), 28);

            int itemHeight = itemWidth / 16 * 9;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
            ivImage.setLayoutParams(layoutParams);
        }

        SimpleDraweeView ivImage = contentView.findViewById(R.id.ivImage);
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        TextView tvReadNum = contentView.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = contentView.findViewById(R.id.tvCommentNum);
        final ArticleInfo articleInfo = this.listArticleInfo.get(position);
        tvTitle.setText(articleInfo.title == null ? "" : articleInfo.title);
        tvReadNum.setText(articleInfo.see_num == null ? "" : articleInfo.see_num);
        tvCommentNum.setText(articleInfo.comment_num == null ? "" : articleInfo.comment_num);
        ivImage.setImageURI(articleInfo.small_img);

        // The article index is kept in the image tag. On click, getCount() -
        // listArticleInfo.size() adds the header rows back, so with both headers present, article
        // 0 is played at list position 2.
        ivImage.setTag(position);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                ArticleInfo info = listArticleInfo.get(pos);
                tvVideoTitle.setText(info.getTitle());

                if (moveView != v) {
                    play(v, getCount() - listArticleInfo.size() + pos, info.video_url);
                }
            }
        });

        contentView.setTag(articleInfo);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo info = (ArticleInfo) v.getTag();

                // Takes the on-screen position of rlVideo and subtracts the status bar height.
                // When a video is playing, that y, rlVideo's size and the video URL go to the
                // details screen, and isStopVide is cleared first; otherwise only the id and
                // article are passed.
                int[] location = new int[2];
                rlVideo.getLocationOnScreen(location);

                int videoY = location[1] - DensityUtil.getStateBarHeight(getActivity());

                if (mVideoPlayUtil != null && mVideoPlayUtil.isPlaying()) {
                    isStopVide = false;
                    VideoDetailsActivity.startAction(getActivity(), info.id, info, info.video_url, videoY, rlVideo.getWidth(), rlVideo.getHeight());
                } else {
                    VideoDetailsActivity.startAction(getActivity(), info.id, info);
                }


            }
        });
        return contentView;
    }

    @Override
    public void onDestroy() {
        // The helpers exist only if their rows were ever drawn, hence the null checks before
        // cleaning them.
        if (this.mHomeBinnerViewPagerUtil != null) {
            this.mHomeBinnerViewPagerUtil.clean();
        }

        if (this.mHomeMatchBinerViewPagerUtil != null) {
            this.mHomeMatchBinerViewPagerUtil.clean();
        }


        super.onDestroy();
    }

    @Override
    public void netData() {

        // The loading view is shown only for a first-page load with no articles or banners yet, so
        // a later refresh keeps the current rows visible.
        if (page == 0 && (this.listArticleInfo == null || this.listArticleInfo.size() == 0) && (this.listBanner == null || this.listBanner.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        // A match_type of 0 leaves the parameter null.
        String match_type_str = null;
        if (this.match_type != 0) {
            match_type_str = this.match_type + "";
        }

        // page is incremented before the request, so the callbacks see the page just asked for.
        // When tag is set, the match type is sent as null, so the two are never sent together.
        HttpManage.request(HttpManage.createApi().getIndex(++page, this.tag, this.tag == null ? match_type_str : null), this, false, new HttpManage.ResultListener<NetHomeModel>() {
            @Override
            public void success(NetHomeModel netHomeModel) {
                // An empty model goes down the error path with code 0, which shows the data_error
                // text when the list is empty.
                if (netHomeModel.isNull()) {
                    error(0, null);
                    return;
                }


                List<MatchInfo> hot_match = netHomeModel.hot_match;
                List<ArticleInfo> information = netHomeModel.information;
                List<Banner> banner = netHomeModel.banner;

                // A page-1 response clears all three lists, articles included, before refilling
                // them. Later pages keep the existing banners, matches and match_count.
                if (page == 1) {
                    listBanner.clear();
                    listArticleInfo.clear();
                    listMatch.clear();
                    listBanner.addAll(banner);
                    listMatch.addAll(hot_match);
                    match_count = netHomeModel.match_count;
                }

                listArticleInfo.addAll(information);


                if (page == 1)
                    finishRefresh(true);
                else
                    finishLoadMore(true);

                // A successful reply that still leaves no articles and no banners shows the
                // "没有获取到数据" message.
                if ((listArticleInfo != null && listArticleInfo.size() != 0) || (listBanner != null && listBanner.size() != 0)) {
                    mErrorViewUtil.close();
                } else {
                    mErrorViewUtil.showError("没有获取到数据");
                }


                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String msg) {
                // An error view replaces the list only when nothing is shown. Code 0 means a data
                // error, and any other code shows the network error with its icon.
                if ((listArticleInfo == null || listArticleInfo.size() == 0) && (listBanner == null || listBanner.size() == 0)) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    } else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }

                // After a failed page-1 request, page stays at 1.
                if (page == 1)
                    finishRefresh(false);
                else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }



}
