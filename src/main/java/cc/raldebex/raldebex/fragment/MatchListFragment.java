/*
 * Shows a paged list of matches of one kind, chosen by the "type" argument, with date headers, a
 * floating date label, a back-to-top button, a followed-team filter and per-row booking toggles.
 * netData fetches pages through HttpManage and replaces or extends listMatch. getView then renders
 * each row from listMatch plus the booking and score state kept in mMainApplication. Type "-1"
 * needs a logged-in user: it sends the token and a follow flag, and otherwise shows a follow
 * prompt whose button leads to login or AddConcernActivity. Booking requests mark the match's
 * zhibo_id in mapNetBooking while in flight, and EventBus messages for login, booking and score
 * changes trigger a reload or a redraw.
 */
package cc.raldebex.raldebex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.activity.user.AddConcernActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.ScreenTeamDialog;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.NotificationUtil;
import cc.raldebex.raldebex.util.TimeUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchListFragment extends BaseListFragment2 {


    @Override
    public int getLayoutId() {
        return R.layout.fragment_match_list;
    }

    /**
     * Filter button; netData makes it visible only for type "-1" after a successful load, and
     * error code 203 hides it.
     */
    ImageView ivScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvenBus receives messages for the
        // whole fragment lifetime, even while the view is off screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Floating label; onScroll sets it to the first visible row's date and onHeaderMoving shifts
     * it down with the pull-to-refresh header.
     */
    TextView tvDataLayout;//日期标签

    @Override
    public void initView(View rootView) {
        super.initView(rootView);
        ivScreen = rootView.findViewById(R.id.ivScreen);
        tvDataLayout = rootView.findViewById(R.id.tvDataLayout);
        tvBackTop = rootView.findViewById(R.id.tvBackTop);

    }

    /**
     * List kind sent to the server; "-1" is the only value that needs login and sends the token,
     * and "0" is used when the argument is absent.
     */
    String type;

    @Override
    public void initDate() {
        super.initDate();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        type = getArguments().getString("type", "0");
    }

    @Override
    public void initViewDate(View rootView) {
        super.initViewDate(rootView);
        setRefresh(true);
        setLoad(true);
        setDivider(1, getResources().getColor(R.color.diving));
        // page counts pages already loaded; netData increments it before requesting, so 0 makes
        // the next call ask for page 1 and replace the list.
        page = 0;
        netData();//请求数据
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isNotFollow is set whenever the error view shows the follow prompt, so the same
                // button either opens the follow screen or retries the load.
                if (isNotFollow) {
                    if (showLoginDialog()) return;
                    isNotFollow = true;
                    Intent intent = new Intent(mContext, AddConcernActivity.class);
                    // Request code 1; onActivityResult reloads a type "-1" list on return whatever
                    // the code or result.
                    startActivityForResult(intent, 1);
                } else {
                    page = 0;
                    netData();
                    mErrorViewUtil.showLoadding();
                }
            }
        });
    }

    TextView tvBackTop;
    /**
     * Pending hide task, kept so that a new show or a hide can cancel it.
     */
    Runnable runBackTop;

    /**
     * Each call cancels the previous hide task and restarts the 3000 ms timer. Since onScroll
     * calls this on every scroll event past row 10, the button stays visible while scrolling and
     * disappears 3 s after the last event.
     */
    public void showBackTopView() {
        tvBackTop.setVisibility(View.VISIBLE);
        if (runBackTop != null) {
            tvBackTop.removeCallbacks(runBackTop);
        }
        tvBackTop.postDelayed(runBackTop = new Runnable() {
            @Override
            public void run() {
                tvBackTop.setVisibility(View.GONE);
            }
        }, 3000);
    }

    public void hideBackTopView() {
        tvBackTop.setVisibility(View.GONE);
        if (runBackTop != null) {
            tvBackTop.removeCallbacks(runBackTop);
        }
    }


    @Override
    public void initListener() {
        super.initListener();
        tvBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvData.setSelection(0);
            }
        });
        refreshLayout.setOnMultiListener(new OnMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
                // Tracks the header's pull distance so the date label moves down with the list
                // instead of staying under the header.
                tvDataLayout.setY(offset);
            }

            @Override
            public void onHeaderReleased(RefreshHeader header, int headerHeight, int extendHeight) {

            }

            @Override
            public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int extendHeight) {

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
            public void onHeaderFinish(RefreshHeader header, boolean success) {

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

            @Override
            public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

            }
        });
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // listMatch is null before the first successful load, and the size check skips any
                // position that has no match.
                if (listMatch != null) {
                    if (listMatch.size() > firstVisibleItem) {
                        MatchInfo match = listMatch.get(firstVisibleItem);
                        // Appending "000" scales start_time by 1000 in text form before TimeUtil
                        // reads it, e.g. 1234567890 becomes "1234567890000".
                        tvDataLayout.setText(TimeUtil.getDate(match.start_time + "000"));
                    }
                }


                // The button appears once the first visible row is past index 10; at 10 or less it
                // is hidden at once, cancelling the timer.
                if (lvData.getFirstVisiblePosition() > 10) {
                    showBackTopView();
                } else {
                    hideBackTopView();
                }
            }
        });

        ivScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showLoginDialog()) return;
                // Cached teams open the dialog at once and net_Myfollow still refreshes them; with
                // an empty cache, net_Myfollow's success handler opens the dialog itself.
                if (listTeam.size() != 0) {
                    showScreenTeamDialog();
                }
                net_Myfollow();
            }
        });


    }


    ScreenTeamDialog screenTeamDialog;

    /**
     * 显示球队筛选
     */
    public void showScreenTeamDialog() {
        // A new dialog is built on every call and kept in the field so that net_Myfollow can push
        // an updated team list into it.
        screenTeamDialog = new ScreenTeamDialog();
        screenTeamDialog.setListTeam(listTeam);
        screenTeamDialog.setFragment(MatchListFragment.this);
        screenTeamDialog.show(getFragmentManager(), null);
        screenTeamDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Position 0 is the "全部" entry that net_Myfollow inserts, so picking it clears the
                // filter and netData then sends no team id.
                if (position == 0) {
                    nowSelectTeam = null;
                } else {
                    // Reference comparison: tapping the team already selected leaves the dialog
                    // open and skips the reload.
                    if (nowSelectTeam == listTeam.get(position)) {
                        return;
                    }
                    nowSelectTeam = listTeam.get(position);
                }
                // nowSelectTeam is set above before autoRefresh, and netData reads it to fill
                // teamId; the listener is told only after the dialog is closed.
                refreshLayout.autoRefresh();
                screenTeamDialog.close();
                if (onSelectTeam != null) {
                    onSelectTeam.onSelect(nowSelectTeam);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws first, so booking and score state changed on other screens shows up on return.
        notifyDataSetChanged();
        // Only type "-1" acts here. A logged-out user gets an emptied list and the follow prompt.
        // A logged-in one refreshes once per raised isRefresh flag, which is cleared before the
        // refresh starts.
        if ((isRefresh || !SPUserDate.isLogin())) {
            if ("-1".equals(type)) {
                if (!SPUserDate.isLogin()) {
                    if (listMatch != null) {
                        listMatch.clear();
                    }
                    mErrorViewUtil.showError("您暂未关注任何球队", "前往关注", R.mipmap.image_follow_error, R.drawable.shape_rect_btn_bg);
                    notifyDataSetChanged();
                } else {
                    isRefresh = false;
                    refreshLayout.autoRefresh();
                }
            }
        }
    }

    /**
     * Static, so every instance shares it; the first type "-1" instance to resume while logged in
     * clears it for all.
     */
    public static boolean isRefresh = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ("-1".equals(type)) {
            page = 0;
            netData();
        }

    }


    @Override
    public int getCount() {
        // listMatch stays null until a load succeeds, which shows an empty list.
        if (listMatch == null) return 0;
        return listMatch.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so the per-status view state set below has to be applied again on
            // every call.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_match_list, null);
        }
        RelativeLayout rlMatchInfo = convertView.findViewById(R.id.rlMatchInfo);
        SimpleDraweeView ivHostTeam = convertView.findViewById(R.id.ivHostTeam);
        SimpleDraweeView ivVisitingTeam = convertView.findViewById(R.id.ivVisitingTeam1);

        TextView tvHostTeam = convertView.findViewById(R.id.tvHostTeam);
        TextView tvMatchName = convertView.findViewById(R.id.tvMatchName1);
        TextView tvMatchTime = convertView.findViewById(R.id.tvMatchTime1);
        TextView tvMatchStatus = convertView.findViewById(R.id.tvMatchStatus1);
        TextView tvVisitingTeam = convertView.findViewById(R.id.tvVisitingTeam1);
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        // Hidden by default so a recycled row does not keep an old date header; the date logic at
        // the end shows it again where needed.
        tvDate.setVisibility(View.GONE);

        MatchInfo match = listMatch.get(position);


        tvHostTeam.setText(match.home_team == null ? "" : match.home_team);
        tvVisitingTeam.setText(match.visit_team == null ? "" : match.visit_team);
        ivHostTeam.setImageURI(match.home_logo);
        ivVisitingTeam.setImageURI(match.visit_logo);

        tvMatchStatus.setText(match.status_ch);


        // Status 0 rows show start time and name in the title and the score cached in
        // mMainApplication for score_id, or "VS" if none is cached; the status text is disabled
        // and has no click handler.
        if (match.status == 0) {
            tvMatchStatus.setSelected(false);
            tvMatchStatus.setEnabled(false);
            tvMatchTime.setTextSize(16);
            tvMatchStatus.setOnClickListener(null);
            tvMatchName.setText(TimeUtil.getTime(match.start_time + "000") + "\t" + (match.name == null ? "" : match.name));

            MatchScore matchScore = mMainApplication.getMatchScore(match.score_id);
            if (matchScore == null) {
                tvMatchTime.setText("VS");
            } else {
                tvMatchTime.setText(String.format("%s - %s", matchScore.home_score, matchScore.visit_score));
            }

        } else if (match.status == 1) {
            // Status 1 rows show only the name, with "VS" in place of a score and an enabled,
            // unselected status text without a click handler.
            tvMatchName.setText(match.name == null ? "" : match.name);

            tvMatchStatus.setEnabled(true);
            tvMatchStatus.setSelected(false);
            tvMatchStatus.setOnClickListener(null);
            tvMatchTime.setText("VS");
        } else if (match.status == 2) {

            // Status 2 rows put the start time in tvMatchTime and make the status text a booking
            // toggle whose selected state mirrors mMainApplication.isBooking(zhibo_id).
            tvMatchName.setText(match.name == null ? "" : match.name);
            tvMatchTime.setTextSize(14);
            tvMatchTime.setText(TimeUtil.getTime(match.start_time + "000"));

            //预约状态
            if (mMainApplication.isBooking(match.zhibo_id)) {
                tvMatchStatus.setText("已预约");
                tvMatchStatus.setEnabled(true);
                tvMatchStatus.setSelected(true);
            } else {
                tvMatchStatus.setText("预约");
                tvMatchStatus.setEnabled(true);
                tvMatchStatus.setSelected(false);
            }
            // The tag carries the match, so the click handler acts on whatever match this recycled
            // view currently shows.
            tvMatchStatus.setTag(match);
            tvMatchStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MatchInfo match = (MatchInfo) v.getTag();
                    // A request for this zhibo_id is still pending, so taps are ignored until it
                    // answers.
                    if (mapNetBooking != null && mapNetBooking.get(match.zhibo_id) != null) {
                        return;
                    }
                    //是否已预约
                    if (mMainApplication.isBooking(match.zhibo_id)) {
                        // The toggle flips before the request; on failure, notifyDataSetChanged
                        // re-renders from isBooking and so restores the previous look.
                        v.setEnabled(true);
                        v.setSelected(false);
                        cancelBooking(match);
                        ((TextView) v).setText("预约");
                    } else {
                        v.setEnabled(true);
                        v.setSelected(true);
                        booking(match);
                        ((TextView) v).setText("已预约");

                    }
                }
            });
        }
        rlMatchInfo.setTag(match);
        rlMatchInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatchInfo match = (MatchInfo) v.getTag();
                MatchDetailsActivity.startAction(getActivity(), match.zhibo_id, match);
            }
        });
        //日期显示逻辑
        MatchInfo preMatchInfo = null;
        // A row gets a date header when it is the first row or its day of year differs from the
        // previous row's; rows on days 40, 40 and 41 show headers on the first and third.
        if (position != 0) {
            preMatchInfo = listMatch.get(position - 1);
        }
        if (preMatchInfo == null) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(TimeUtil.getDate(match.start_time + "000"));

        } else {
            if (TimeUtil.getDayOfYear(match.start_time + "000") != TimeUtil.getDayOfYear(preMatchInfo.start_time + "000")) {
                tvDate.setVisibility(View.VISIBLE);
                tvDate.setText(TimeUtil.getDate(match.start_time + "000"));
            }

        }
        return convertView;
    }

    /**
     * Loaded matches in server order; page 1 replaces the contents and later pages append.
     */
    List<MatchInfo> listMatch;


    @Override
    public void netData() {
        // The full-screen loading view appears only for a first page with nothing shown yet, so
        // refreshes and load-more keep the current rows visible.
        if (page == 0) {
            if (listMatch == null || listMatch.size() == 0) {
                mErrorViewUtil.showLoadding();
            }
        }
        String teamId = null;
        if (nowSelectTeam != null) {
            teamId = nowSelectTeam.id;
        }
        String token = null;
        // The token and the follow flag are sent only for type "-1"; other types request without
        // user data.
        if (SPUserDate.getUserInfo() != null) {
            if ("-1".equals(type)) {
                token = SPUserDate.getUserInfo().token;
            }
        }
        String follow = null;
        //如果关注赛程但用户未登录，则显示提示
        if ("-1".equals(type)) {
            // Logged out on the followed list: no request is made and page is left unchanged.
            if (!SPUserDate.isLogin()) {
                if (listMatch != null) {
                    listMatch.clear();
                }
                isNotFollow = true;
                mErrorViewUtil.showError("您暂未关注任何球队", "前往关注", R.mipmap.image_follow_error, R.drawable.shape_rect_btn_bg);
                notifyDataSetChanged();
                return;
            } else {
                follow = "1";
            }
        }
        // ++page makes the number sent one more than the loaded count; the callbacks read the same
        // value to tell a refresh (1) from a load-more.
        HttpManage.request(HttpManage.createApi().getMatchList(++page, type, follow, token, teamId), MatchListFragment.this, false, new HttpManage.ResultListener<List<MatchInfo>>() {
            @Override
            public void success(List<MatchInfo> data) {
                // A null body is treated as a failure with code 0, which takes the general error
                // branch.
                if (data == null) {
                    error(0, null);
                    return;
                }

                isNotFollow = false;
                if (listMatch == null) {
                    listMatch = new ArrayList<>();
                }
                if (page == 1) {
                    listMatch.clear();
                }
                listMatch.addAll(data);
                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }

                // A successful but empty result shows the data_error message instead of an empty
                // list.
                if (listMatch == null || listMatch.size() == 0) {
                    mErrorViewUtil.showError(getString(R.string.data_error));
                } else {
                    mErrorViewUtil.close();
                }

                notifyDataSetChanged();
                if ("-1".equals(type)) {
                    ivScreen.setVisibility(View.VISIBLE);
                } else {
                    ivScreen.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(int code, String message) {
                // Code 203 empties the list, shows the same follow prompt as a logged-out followed
                // list, and hides the filter button.
                if (code == 203) {
                    if (listMatch != null) {
                        listMatch.removeAll(listMatch);
                    }
                    notifyDataSetChanged();
                    isNotFollow = true;
                    mErrorViewUtil.showError("您暂未关注任何球队", "前往关注", R.mipmap.image_follow_error, R.drawable.shape_rect_btn_bg);
                    ivScreen.setVisibility(View.GONE);

                } else {

                    isNotFollow = false;
                    // Other errors show the network error view only when no rows are shown;
                    // existing rows stay on screen.
                    if (listMatch == null || listMatch.size() == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_net_error));
                    }
                }
                // The page number picks which indicator to end, the refresh header for page 1 or
                // the load-more footer otherwise.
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

    /**
     * Followed teams for the filter dialog, with an added "全部" entry of id "0" at index 0 once
     * loaded; empty means not loaded yet.
     */
    List<TeamInfo> listTeam = new ArrayList<>();
    /**
     * null means no team filter.
     */
    TeamInfo nowSelectTeam;

    //赛程关注的球队
    public void net_Myfollow() {
        // The token comes from the stored user; without one nothing is fetched and no dialog
        // opens.
        if (SPUserDate.getUserInfo() == null) return;
        String token = SPUserDate.getUserInfo().token;
        // The blocking progress dialog is shown only on the first load, when the filter dialog is
        // waiting for this result.
        if (listTeam.size() == 0) {
            showDialog("正在获取关注球队");
        }
        HttpManage.request(HttpManage.createApi().my_follow(token), MatchListFragment.this, false, new HttpManage.ResultListener<List<TeamInfo>>() {
            @Override
            public void success(List<TeamInfo> data) {
                if (listTeam.size() == 0) {
                    listTeam.addAll(data);
                    listTeam.add(0, new TeamInfo("0", "res:///" + R.mipmap.icon_team_all, "全部"));
                    showScreenTeamDialog();
                    cancelDialog();
                } else {
                    // Later loads rebuild the list in place and hand it to the dialog, if one was
                    // created.
                    listTeam.clear();
                    listTeam.addAll(data);
                    listTeam.add(0, new TeamInfo("0", "res:///" + R.mipmap.icon_team_all, "全部"));
                    if (screenTeamDialog != null) {
                        screenTeamDialog.setListTeam(listTeam);
                    }
                }


            }

            @Override
            public void error(int code, String message) {
                // After the first load, errors are silent, since the cached list is still used.
                if (listTeam.size() == 0) {
                    showToast("获取关注列表失败");
                    cancelDialog();
                }


            }
        });
    }

    //预约的网络请求
    Map<String, Boolean> mapNetBooking;

    /**
     * Marks the zhibo_id as pending, calls NotificationUtil.openNotification with true, and on
     * success stores the returned order_id through mMainApplication.booking so cancelBooking can
     * find it later.
     */
    private void booking(final MatchInfo match) {
        if (showLoginDialog()) {
            // The redraw undoes the optimistic toggle from the click handler when the user is
            // asked to log in instead.
            notifyDataSetChanged();
            return;
        }
        if (mapNetBooking == null) {
            mapNetBooking = new HashMap<>();
        }
        mapNetBooking.put(match.zhibo_id, true);
        String token = SPUserDate.getUserInfo().token;
        NotificationUtil.openNotification(getActivity(), true);
        HttpManage.request(HttpManage.createApi().bookingLive(token, match.zhibo_id), MatchListFragment.this, false, new HttpManage.ResultListener<JsonObject>() {

            @Override
            public void success(JsonObject result) {
                // The pending mark is removed on both outcomes, so the toggle accepts taps again.
                mapNetBooking.remove(match.zhibo_id);
                showToast("预约成功");
                String order_id = result.get("order_id").getAsString();
                mMainApplication.booking(match.zhibo_id, order_id, true);
                notifyDataSetChanged();

            }

            @Override
            public void error(int code, String message) {
                mapNetBooking.remove(match.zhibo_id);
                notifyDataSetChanged();
                showToast(message);

            }
        });
    }


    /**
     * Cancels with the order id that booking stored in mMainApplication.mapOrder for this
     * zhibo_id; on success it records the match as not booked with an empty order id.
     */
    private void cancelBooking(final MatchInfo match) {
        if (showLoginDialog()) return;
        if (mapNetBooking == null) {
            mapNetBooking = new HashMap<>();
        }
        mapNetBooking.put(match.zhibo_id, false);
        String token = SPUserDate.getUserInfo().token;
        String order_id = mMainApplication.mapOrder.get(match.zhibo_id).id;
        HttpManage.request(HttpManage.createApi().cancelBookingLive(token, order_id), MatchListFragment.this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject result) {
                mapNetBooking.remove(match.zhibo_id);
                showToast("取消预约成功");
                mMainApplication.booking(match.zhibo_id, "", false);
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String message) {
                showToast(message);
                mapNetBooking.remove(match.zhibo_id);
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Callback for the team chosen in the filter dialog; it receives null when the "全部" entry is
     * picked.
     */
    public interface OnSelectTeam {
        void onSelect(TeamInfo nowSelectTeam);
    }

    OnSelectTeam onSelectTeam;

    /**
     * True while the error view shows the follow prompt; decides what that view's button does.
     */
    boolean isNotFollow = false;

    public void setOnSelectTeam(OnSelectTeam onSelectTeam) {
        this.onSelectTeam = onSelectTeam;
    }


    /**
     * Runs on the main thread. A login reloads from page 1, while booking and score changes only
     * redraw, because getView reads both from mMainApplication.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBus(EvenbusMessage event) {
        if (LoginActivity.LOGIN_ACTION.equals(event.action)) {
            page = 0;
            netData();
        } else if (MainActivity.BOOKING_ACTION.equals(event.action)
                || MainActivity.MATCH_SCORE_ACTION.equals(event.action)) {
            notifyDataSetChanged();

        }
    }
}
