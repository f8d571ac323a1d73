/*
 * Shows a paged list of videos for the league, cup or team named in the fragment arguments, and
 * lets the user share a video or toggle its collected state. initDate must run before netData
 * because every request sends the id, name and type it reads. netData fills listArticleInfo page
 * by page, and getView binds each row from it. A collect toggle changes is_follow at once, then
 * net_follow sends the request and tracks it in mapNowNetFollow; a failure sets the flag back, and
 * a success posts an EvenBusFollow event.
 */
package cc.raldebex.raldebex.fragment;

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
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.ArticleInfo;
import cc.raldebex.raldebex.model.EvenBusFollow;
import cc.raldebex.raldebex.model.TeamDetais;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 视频列表
 */
public class TeamVideoListFragment extends BaseListFragment2 {

    /**
     * Filled from the fragment arguments in initDate and sent unchanged with every list request.
     */
    String teamId;
    String name;
    String type;

    /**
     * Articles with a follow request in flight, keyed by article id. net_follow adds an entry and
     * both callbacks remove it, and the checkbox listener treats a present key as busy. It is
     * created lazily, so it stays null until the first request.
     */
    Map<String,ArticleInfo> mapNowNetFollow;

    @Override
    public void initDate() {
        super.initDate();
        teamId = getArguments().getString("id");//联赛的、杯赛、球队赛事id
        name = getArguments().getString("name");//联赛的、杯赛、球队赛事名字
        type = getArguments().getString("type");//联赛的、杯赛、球队赛事类型
    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);
        // The gap between rows is 10dp in the bg colour; the padding values below are converted
        // from dp in the same way.
        setDivider(DensityUtil.dip2px(getActivity(),10),getResources().getColor(R.color.bg));
        setPadding(DensityUtil.dip2px(getActivity(),2),DensityUtil.dip2px(getActivity(),5));
        setRefresh(true);
        setLoad(true);

        //加载数据
        page = 0;
        // With page at 0, netData shows the loading view when nothing is listed yet and asks for
        // page 1.
        netData();
    }

    /**
     * Null until the first successful response; getCount and netData treat null the same as empty.
     */
    List<ArticleInfo> listArticleInfo;

    @Override
    public int getCount() {
        if (listArticleInfo == null){
            return 0;
        }
        return listArticleInfo.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            // The list hands this row back for later positions, so the one-off sizing and hiding
            // below run only when a new row is created.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_video_layout,null);
            SimpleDraweeView ivImage = convertView.findViewById(R.id.ivImage);
            //按16:9设置图片高度
            int height = (DensityUtil.getScreenWidth(getActivity())-DensityUtil.dip2px(getActivity(),28))/16*9;
            // Integer division truncates before scaling: if the screen is 1080 px and the 28dp
            // margin is 84 px, 996/16 is 62 and the image is 558 px high, slightly under an exact
            // 16:9.
            ivImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height));

            //隐藏分割线
            View viewDiving = convertView.findViewById(R.id.viewDiving);
            viewDiving.setVisibility(View.GONE);
        }

        //初始化控件
        SimpleDraweeView ivImage = convertView.findViewById(R.id.ivImage);
        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvReadNum = convertView.findViewById(R.id.tvReadNum);
        TextView tvCommentNum = convertView.findViewById(R.id.tvCommentNum);
        CheckBox cbCollection = convertView.findViewById(R.id.cbCollection);
        ImageView ivShare = convertView.findViewById(R.id.ivShare);

        //显示分享和收藏
        ivShare.setVisibility(View.VISIBLE);
        cbCollection.setVisibility(View.VISIBLE);

        //绑定数据
        ArticleInfo articleInfo = listArticleInfo.get(position);
        // Every field is rebound on each call, so a reused row never shows the previous article's
        // title, counts or image.
        tvTitle.setText(articleInfo.getTitle());
        //阅读
        tvReadNum.setText((articleInfo.see_num==null)?"":articleInfo.see_num);
        //评论数
        tvCommentNum.setText((articleInfo.comment_num!=null)?articleInfo.comment_num:"");

        ivImage.setImageURI(articleInfo.small_img);

        //绑定点击事件
        convertView.setTag(articleInfo);
        // The article is read back from the tag at click time, so a reused row opens the article
        // it currently shows, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArticleInfo articleInfo = (ArticleInfo)v.getTag();
                VideoDetailsActivity.startAction(getActivity(),articleInfo.id,articleInfo);
            }
        });

        //分享图标
        ivShare.setTag(articleInfo);
        ivShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArticleInfo articleInfo = (ArticleInfo)v.getTag();
                String title = (articleInfo != null)?articleInfo.getTitle():"我正在趣赛圈观看比赛";

                String url = "";
                // A non-empty fen_url is shared as is; otherwise the link is built from the
                // article id.
                if (articleInfo.fen_url != null && !"".equals(articleInfo.fen_url)){
                    url = articleInfo.fen_url;
                }else {
                    url = "https://m.sportsapp.example/video/detail/"+articleInfo.id+".html";
                }

                ShareUtils.share(getActivity(),"趣赛圈-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。",title,url,R.mipmap.icon_share_logo);
            }
        });

        //收藏图标
        cbCollection.setOnCheckedChangeListener(null);
        // The old listener was removed just before, so setting the bound state here does not fire
        // a toggle for the previous row's article or start a request.
        cbCollection.setChecked("1".equals(articleInfo.is_follow));//是否收藏
        cbCollection.setTag(articleInfo);
        cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArticleInfo articleInfo = (ArticleInfo)buttonView.getTag();

                // With no request pending for this id, is_follow changes first so the row shows
                // the new state at once, and the request is sent after. net_follow sets the flag
                // back if login is needed or the request fails.
                if (mapNowNetFollow == null || mapNowNetFollow.get(articleInfo.id) == null){
                    //点击关注/取消关注
                    articleInfo.is_follow = (isChecked)?"1":"2";
                    notifyDataSetChanged();
                    net_follow(articleInfo,articleInfo.id,(isChecked)?"1":"2");
                }else {
                    //正在网络请求中
                    if ("1".equals(articleInfo.is_follow)){//已经收藏/关注了
                        if (!isChecked){//点击的是 取消
                            // Reverting the box calls this listener again with the opposite value,
                            // and that nested call finds a matching state and does nothing.
                            // Example: is_follow is "1", the user unchecks, the box is rechecked,
                            // and the nested call with isChecked true returns without action.
                            buttonView.setChecked(!isChecked);
                        }
                    }else {//没有关注
                        if (isChecked){//点击的是 关注
                            buttonView.setChecked(!isChecked);//不改动UI
                            return;
                        }
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Requests the next page and merges it. Page 1 replaces the list and ends the refresh; later
     * pages append and end the load-more.
     */
    @Override
    public void netData() {
        if (page == 0){
            if (listArticleInfo==null || listArticleInfo.size()==0){
                mErrorViewUtil.showLoadding();
            }
        }

        String token = (SPUserDate.getUserInfo()!=null)?SPUserDate.getUserInfo().token:null;
        // The page is incremented before the request, so the first request asks for page 1. The
        // token is null when no user is stored.
        HttpManage.request(HttpManage.createApi().getTeamVideoList(teamId,name,type,"2",++page,token), this, false, new HttpManage.ResultListener<TeamDetais<ArticleInfo>>() {
            @Override
            public void success(TeamDetais<ArticleInfo> teamDetais) {
                // A missing body or data list is handled as error code 0, which shows the data
                // error text rather than the network one.
                if (teamDetais!=null&& teamDetais.data!=null){
                    if(listArticleInfo==null){
                        listArticleInfo = new ArrayList<ArticleInfo>();
                    }

                    if (page == 1){
                        // Clearing only on page 1 lets a pull-to-refresh replace the old rows
                        // while later pages append.
                        listArticleInfo.clear();
                    }
                    listArticleInfo.addAll(teamDetais.data);

                    if (page == 1){
                        finishRefresh(true);
                    }else {
                        finishLoadMore(true);
                    }

                    if (listArticleInfo==null || listArticleInfo.size()==0){
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    }else {
                        mErrorViewUtil.close();
                    }

                    notifyDataSetChanged();
                }else {
                    error(0,null);
                }
            }

            @Override
            public void error(int errorCode, String msg) {
                // The full-screen error appears only when nothing is listed. With rows already
                // shown, a failure just ends the refresh or load animation.
                if (listArticleInfo == null || listArticleInfo.size() == 0){
                    if (errorCode == 0){
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    }else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error),R.mipmap.icon_no_network);
                    }
                }

                if (page == 1){
                    finishRefresh(false);
                }else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }

    /**
     *
     * 网络请求收藏/取消收藏
     * isFollow: 1收藏 2取消收藏
     */
    public void net_follow(ArticleInfo articleInfo, final String  posId, final  String isFollow){
        //验证登录
        if (showLoginDialog()){
            // When showLoginDialog returns true no request is sent, and is_follow is set opposite
            // to isFollow, undoing the change the checkbox listener made.
            articleInfo.is_follow = (!"1".equals(isFollow))?"1":"2";
            notifyDataSetChanged();
            return;
        }

        if (mapNowNetFollow == null){
            mapNowNetFollow = new HashMap<>();
        }
        // Recording the article before sending marks the id busy for the checkbox listener, and
        // the callbacks read the same object back by id.
        mapNowNetFollow.put(posId,articleInfo);

        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token,"2",isFollow,posId), TeamVideoListFragment.this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject obj) {
                showToast(("1".equals(isFollow)) ? "收藏成功" : "取消收藏成功");

                // The entry is removed on both outcomes, which lets the checkbox listener accept
                // the next toggle for this id.
                ArticleInfo info = mapNowNetFollow.get(posId);
                mapNowNetFollow.remove(posId);
                info.is_follow = isFollow;
                notifyDataSetChanged();
                // Posted to the default EventBus with the id and the new state, after the local
                // row has been updated.
                EventBus.getDefault().post(new EvenBusFollow("2",isFollow,posId));//2视频
            }

            @Override
            public void error(int errorCode, String msg) {
                showToast(msg);
                //只需要改动关注状态
                ArticleInfo info = mapNowNetFollow.get(posId);
                mapNowNetFollow.remove(posId);
                // Sets the opposite of the requested state, matching what the row showed before
                // the tap.
                info.is_follow = ("1".equals(isFollow))?"2":"1";
                notifyDataSetChanged();
            }
        });
    }
}
