/*
 * Lists a team's articles: the team id, name and type come from the fragment arguments and are
 * sent to getTeamArticleList with the page number and, when a user is logged in, that user's
 * token. initViewDate sets page to 0 and calls netData, each request increments page first, page 1
 * replaces the list and later pages append. Each row shows title, read and comment counts and an
 * optional image, and a click opens the article details.
 */
package cc.raldebex.raldebex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.ArticleDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.TeamDetais;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 球队详情 -- 球队资讯
 */
public class TeamArticleListFragment extends BaseListFragment2 {

    /**
     * Null until the first successful response.
     */
    List<ArticleInfo> listArticleInfo;
    String teamId;
    String name;
    String type;

    @Override
    public void initDate() {
        super.initDate();

        // getArguments() must be non-null here; absent keys leave the fields null and they are
        // sent as null.
        teamId = getArguments().getString("id");
        name = getArguments().getString("name");
        type = getArguments().getString("type");
    }

    /**
     * 界面已加载完成
     *
     * @param view
     */
    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);
        setDivider(1, getResources().getColor(R.color.bg));
        // Enables pull-to-refresh and load-more, then page 0 makes the first request ask for page
        // 1.
        setRefresh(true);
        setLoad(true);
        page = 0;
        netData();
    }

    /**
     * 下面开始就要根据数据来适配和操作ListView了
     */
    @Override
    public int getCount() {
        return listArticleInfo == null ? 0 : listArticleInfo.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initInformation(convertView, position);
    }

    public View initInformation(View view, int position) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_information_layout, null);
        }

        // 文章图片
        SimpleDraweeView ivImage = view.findViewById(R.id.ivImage);
        //文章题目
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        //阅读数
        TextView tvReadNum = view.findViewById(R.id.tvReadNum);
        //评论数
        TextView tvCommentNum = view.findViewById(R.id.tvCommentNum);

        // 单独设置数据
        ArticleInfo articleInfo = listArticleInfo.get(position);

        tvTitle.setText(articleInfo.title == null ? "" : articleInfo.title);
        tvReadNum.setText(articleInfo.see_num == null ? "" : articleInfo.see_num);
        tvCommentNum.setText(articleInfo.comment_num == null ? "" : articleInfo.comment_num);

        // 显示具体图片
        if (articleInfo.small_img == null) {
            ivImage.setVisibility(View.GONE);
        } else {
            // 显示网络图片
            ivImage.setImageURI(articleInfo.small_img );
            ivImage.setVisibility(View.VISIBLE);
        }

        // The click listener reads the article from the tag, so a recycled row opens the article
        // it currently shows.
        view.setTag(articleInfo);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleInfo info = (ArticleInfo) v.getTag();
                ArticleDetailsActivity.startAction(getActivity(), info.id, info);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void netData() {
        // The loading view is shown only for a first request with an empty list.
        if (page == 0 && (listArticleInfo == null || listArticleInfo.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        String userToken = null;
        // 判断是否登录了，如果登录了，就传入 userToken
        if (SPUserDate.getUserInfo() != null) {
            // Without a logged-in user the token stays null.
            userToken = SPUserDate.getUserInfo().token;
        }

        // page is incremented before the call, so it holds the last page requested; a failed
        // load-more takes it back.
        HttpManage.request(HttpManage.createApi().getTeamArticleList(teamId, name, type, "4", ++page, userToken),
                this, false, new HttpManage.ResultListener<TeamDetais<ArticleInfo>>() {
                    @Override
                    public void success(TeamDetais<ArticleInfo> teamDetais) {
                        // A missing body or data list is handled as error code 0, which shows the
                        // data-error message if nothing is listed.
                        if (teamDetais == null || teamDetais.data == null) {
                            error(0, null);
                            return;
                        }

                        if (listArticleInfo == null)
                            listArticleInfo = new ArrayList<>();
                        // Page 1 replaces the list; later pages are appended.
                        if (page == 1)
                            listArticleInfo.clear();
                        listArticleInfo.addAll(teamDetais.data);

                        if (page == 1)
                            finishRefresh(true);
                        else
                            finishLoadMore(true);

                        if (listArticleInfo == null || listArticleInfo.size() == 0)
                            mErrorViewUtil.showError(getString(R.string.data_error));
                        else
                            mErrorViewUtil.close();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void error(int errorcode, String msg) {
                        // The error view appears only when no rows are listed, so a failed
                        // load-more keeps the existing rows.
                        if (listArticleInfo == null || listArticleInfo.size() == 0) {
                            if (errorcode == 0)
                                mErrorViewUtil.showError(getString(R.string.data_error));
                            else
                                mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                        }

                        if (page == 1)
                            finishRefresh(false);
                        else {
                            finishLoadMore(false);
                            // the failed page is asked for again next time
                            page--;
                        }
                    }
                }
        );
    }

}
