/*
 * Loads recorded matches from the server a page at a time and lists them, with a date header on
 * the first row of each day and a floating label that shows the date of the topmost visible row.
 * netData increments page before each request: page 1 replaces the list and ends the
 * pull-to-refresh, while later pages append and end load-more. match_type is read from SPLable
 * when the view is built and checked again in onResume, and a change there starts an automatic
 * refresh. The type filter is sent only when tag is null or "0". A back-to-top button appears once
 * the list is scrolled past row 10 and hides itself 3 seconds after the last scroll event.
 */
package cc.raldebex.raldebex.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.Videotape;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.TimeUtil;
import cc.raldebex.raldebex.util.sp.SPLable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnMultiListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 录像列表界面
 */
public class VideotapeListFragment extends BaseListFragment2 {

    /**
     * tvDataLayout is the floating date label that moves with the pull-down header; tvBackTop is
     * the back-to-top button.
     */
    TextView tvDataLayout, tvBackTop;
    Runnable runBackTop;//回到顶部计时事件
    /**
     * Read from the "tag" argument and sent with every list request; null or "0" also enables the
     * match_type filter.
     */
    String tag;

    @Override
    public void onResume() {
        super.onResume();
        // The list was loaded with match_type, so any difference means the stored preference
        // changed while this screen was away.
        int recommendType = SPLable.getRecommendType();
        if (recommendType != match_type) {
            match_type = recommendType;
            refreshLayout.autoRefresh();//自动刷新
        }
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        tvDataLayout = view.findViewById(R.id.tvDataLayout);
        tvBackTop = view.findViewById(R.id.tvBackTop);

        // Reading the preference here means onResume refreshes only when the value differs from
        // this one.
        match_type = SPLable.getRecommendType();
    }

    /**
     * 0 means no filter: netData then sends a null type.
     */
    int match_type;

    @Override
    public void initDate() {
        super.initDate();
        // getArguments() must be non-null here, or this line throws.
        tag = getArguments().getString("tag");
    }

    /**
     * Called on each scroll event while past row 10, so the pending hide is cancelled and posted
     * again each time; the button stays visible while scrolling and disappears 3 seconds after the
     * last call.
     */
    public void showBackTopView() {
        tvBackTop.setVisibility(View.VISIBLE);
        if (runBackTop != null)
            tvBackTop.removeCallbacks(runBackTop);
        tvBackTop.postDelayed(runBackTop = new Runnable() {

            @Override
            public void run() {
                tvBackTop.setVisibility(View.GONE);

            }
        }, 3 * 1000);
    }

    /**
     * Also cancels a pending hide, so an old timer cannot act after the button is shown again.
     */
    public void hideBackTopView() {
        tvBackTop.setVisibility(View.GONE);
        if (runBackTop != null)
            tvBackTop.removeCallbacks(runBackTop);
    }

    @Override
    public void initListener() {
        super.initListener();

        //下拉回调
        refreshLayout.setOnMultiListener(new OnMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
                // offset is the header's current pixel height, so the date label slides down
                // together with the pulled header.
                tvDataLayout.setY(offset);
            }


            @Override
            public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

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

            }

            @Override
            public void onFooterReleased(RefreshFooter footer, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterStartAnimator(RefreshFooter footer, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {

            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

            }
        });


        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips the update when no data has arrived yet or when the index is past the end,
                // for example with an empty list and firstVisibleItem 0.
                if (listVideotape != null && listVideotape.size() > firstVisibleItem) {
                    Videotape videotape = listVideotape.get(firstVisibleItem);
                    // Appending "000" multiplies the number as text by 1000, e.g. 1600000000
                    // becomes 1600000000000, before TimeUtil formats it.
                    tvDataLayout.setText(TimeUtil.getDate(videotape.start_time + "000"));
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))//解决滚动时软键盘不隐藏
                        .hideSoftInputFromWindow(lvData.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                // The button shows from the 11th row onward; otherwise it is hidden at once.
                if (lvData.getFirstVisiblePosition() > 10) {//显示返回顶部
                    showBackTopView();
                } else {
                    hideBackTopView();
                }
            }
        });
        tvBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSelection jumps straight to the first row without a scroll animation.
                lvData.setSelection(0);//回到顶部
            }
        });

    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);
        setDivider(1, getResources().getColor(R.color.diving));

        setRefresh(true);
        setLoad(true);
        // Starting from 0 makes the ++page in netData request page 1, so the first response
        // replaces the list and the loading overlay can appear.
        page = 0;
        netData();
    }


    List<Videotape> listVideotape;

    @Override
    public int getCount() {
        // Reports 0 before the first successful response, so the list draws empty rows instead of
        // reading a null list.
        return listVideotape == null ? 0 : listVideotape.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View root;
        // A recycled row is reused as it is, so every field below is set again on each call.
        if (v == null) {
            root = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape_list, null);
        } else {
            root = v;
        }

        TextView tvData = root.findViewById(R.id.tvData);
        TextView tvTime = root.findViewById(R.id.tvTime);
        TextView tvMatchName = root.findViewById(R.id.tvMatchName);
        SimpleDraweeView ivTeamHome = root.findViewById(R.id.ivTeamHome);
        TextView tvScoreHome = root.findViewById(R.id.tvScoreHome);
        TextView tvTeamHomeName = root.findViewById(R.id.tvTeamHomeName);
        SimpleDraweeView ivTeamVisiting = root.findViewById(R.id.ivTeamVisiting);
        TextView tvTeamVisitingName = root.findViewById(R.id.tvTeamVisitingName);
        TextView tvScoreVisiting = root.findViewById(R.id.tvScoreVisiting);

        // A recycled row may still show the header from its last position, so it is hidden first
        // and shown only when needed.
        tvData.setVisibility(View.GONE);

        Videotape itemVideotape = listVideotape.get(position);
        Videotape itemLastVideotape = null;
        if (position != 0) {
            itemLastVideotape = listVideotape.get(position - 1);
        }

        // The header shows on row 0 and on each row whose day-of-year differs from the row above;
        // rows on days 100, 100 and 101 get headers on rows 0 and 2.
        if (itemLastVideotape == null) {
            tvData.setVisibility(View.VISIBLE);
        } else if (!(TimeUtil.getDayOfYear(itemVideotape.start_time + "000") == TimeUtil.getDayOfYear(itemLastVideotape.start_time + "000"))) {
            tvData.setVisibility(View.VISIBLE);
        }

        // The date text is set even when the header is hidden, so the row is complete if it
        // becomes visible.
        tvData.setText(TimeUtil.getDate(itemVideotape.start_time + "000"));
        tvTime.setText(TimeUtil.getTime(itemVideotape.start_time + "000"));
        // Null fields show as empty text, and scores are trimmed.
        tvMatchName.setText(itemVideotape.name == null ? "" : itemVideotape.name);
        tvScoreHome.setText(itemVideotape.home_score == null ? "" : itemVideotape.home_score.trim());
        tvTeamHomeName.setText(itemVideotape.home_team == null ? "" : itemVideotape.home_team);
        tvTeamVisitingName.setText(itemVideotape.visit_team == null ? "" : itemVideotape.visit_team);
        tvScoreVisiting.setText(itemVideotape.visit_score == null ? "" : itemVideotape.visit_score.trim());
        ivTeamHome.setImageURI(itemVideotape.home_logo);
        ivTeamVisiting.setImageURI(itemVideotape.visit_logo);
        // The item is stored on the row so that the click reads the item currently bound to this
        // recycled view, not the one bound when the listener was first created.
        root.setTag(itemVideotape);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Videotape videotape = (Videotape) view.getTag();
                VideotapeDetailsActivity.startAction(getActivity(), videotape.luxiang_id, videotape);

            }
        });

        return root;
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_videotape_list;
    }


    @Override
    public void netData() {
        // The full-screen loading overlay appears only for the first page when nothing is shown
        // yet, so a refresh over existing rows leaves them visible.
        if (page == 0) {//第一次
            if (listVideotape == null || listVideotape.size() == 0) {
                mErrorViewUtil.showLoadding();//显示加载中提示
            }
        }
        String type = null;
        // The type filter applies only to the all-matches list, where tag is null or "0", and only
        // when match_type is not 0.
        if (tag == null || "0".equals(tag)) {//全部时才做筛选
            if (match_type != 0) {
                type = match_type + "";
            }
        }
        // page is incremented before the request, so inside the callbacks page 1 means this
        // response is a fresh first page.
        HttpManage.request(HttpManage.createApi().lx_list(++page, tag, null, type), this, false, new HttpManage.ResultListener<List<Videotape>>() {
            @Override
            public void success(List<Videotape> data) {
                // A null body is treated as error code 0, which shows the data error if the list
                // is empty and ends the refresh or load-more as failed.
                if (data == null) {
                    error(0, null);
                    return;
                }
                if (listVideotape == null) {
                    listVideotape = new ArrayList<>();
                }
                // Clearing only for page 1 lets later pages append to the rows already shown.
                if (page == 1) {
                    listVideotape.clear();
                }
                listVideotape.addAll(data);
                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }

                // An empty first page shows the data error instead of a blank list.
                if (listVideotape == null || listVideotape.size() == 0) {
                    mErrorViewUtil.showError(getString(R.string.data_error));
                } else {
                    mErrorViewUtil.close();
                }

                notifyDataSetChanged();

            }

            @Override
            public void error(int code, String msg) {
                // The overlay appears only when no rows are shown; code 0 gives the data error,
                // and any other code gives the network error with its icon.
                if (listVideotape == null || listVideotape.size() == 0) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    } else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
                // page shows whether this call came from a refresh or a load-more, and that choice
                // decides which indicator is ended as failed.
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
