/*
 * Shows one team's matches in a paged list, with a floating date label, a date row at each day
 * change and a booking toggle on matches not yet started. initDate reads the team arguments, then
 * initViewDate resets page and calls netData. Each response either replaces listMatch (page 1) or
 * is appended to it, then the list is redrawn. getView builds each row from listMatch plus score
 * and booking state held by mMainApplication. Booking clicks mark the match in mapNetBooking while
 * the request runs, and EventBus booking or score events redraw the list.
 */
package cc.raldebex.raldebex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.model.TeamDetais;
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

public class TeamMatchListFragment extends BaseListFragment2 {

    /**
     * Taken from the fragment arguments in initDate and passed unchanged to every page request.
     */
    String teamId, name, type;

    /**
     * Null until the first successful response. Row order follows this list, and getView compares
     * neighbours in it to place date rows.
     */
    List<MatchInfo> listMatch;

    /**
     * Date label kept over the list: onScroll sets its text and onHeaderMoving shifts it with the
     * pull-down header.
     */
    TextView tvDataLayout;
    ImageView ivScreen;

    /**
     * Holds the zhibo_id of each booking or cancel request still running (true for booking, false
     * for cancel). Only the key's presence is checked, so further clicks on that match are ignored
     * until the callback removes it.
     */
    Map<String, Boolean> mapNetBooking;

    /**
     * Receives the team info carried by a page response. It stays null unless setOnGetTeam is
     * called, and then it is skipped.
     */
    OnGetTeam mOnGetTeam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvenBus only runs while the fragment
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ivScreen = view.findViewById(R.id.ivScreen);
        tvDataLayout = view.findViewById(R.id.tvDataLayout);
    }

    @Override
    public void initDate() {
        super.initDate();
        teamId = getArguments().getString("id");
        name = getArguments().getString("name");
        type = getArguments().getString("type");
    }

    @Override
    public void initViewDate(View view) {
        super.initViewDate(view);
        setRefresh(true);
        setLoad(true);
        setDivider(1, getResources().getColor(R.color.diving));
        // Starting at 0 means netData's ++page asks for page 1, which clears the list instead of
        // appending to it.
        page = 0;
        netData();
    }

    @Override
    public void initListener() {
        super.initListener();
        refreshLayout.setOnMultiListener(new OnMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
                // Moves the date label down by the header's pull offset so it stays below the
                // header while dragging.
                tvDataLayout.setY(offset);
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
            public void onLoadMore(RefreshLayout refreshlayout) {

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
            public void onRefresh(RefreshLayout refreshlayout) {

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
                // The size check guards against scroll callbacks before the first load or while
                // firstVisibleItem is past the list. The label always shows the first visible
                // row's date.
                if (listMatch != null && listMatch.size() > firstVisibleItem) {
                    MatchInfo matchInfo = listMatch.get(firstVisibleItem);
                    // The "000" is appended as text, e.g. start_time 1600000000 is passed as
                    // "1600000000000". getView does the same for every TimeUtil call.
                    tvDataLayout.setText(TimeUtil.getDate(matchInfo.start_time + "000"));
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_match_list;
    }

    @Override
    public int getCount() {
        // Returns 0 while listMatch is null, so the adapter shows no rows before the first
        // response.
        return listMatch == null ? 0 : listMatch.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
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

        // Hidden first because convertView may be a recycled row that showed a date. It is shown
        // again further down only on a day change.
        tvDate.setVisibility(View.GONE);

        MatchInfo matchInfo = listMatch.get(position);
        tvMatchName.setText(matchInfo.name == null ? "" : matchInfo.name);
        tvHostTeam.setText(matchInfo.home_team == null ? "" : matchInfo.home_team);
        tvVisitingTeam.setText(matchInfo.visit_team == null ? "" : matchInfo.visit_team);
        ivHostTeam.setImageURI(matchInfo.home_logo);
        ivVisitingTeam.setImageURI(matchInfo.visit_logo);

        tvMatchStatus.setText(matchInfo.status_ch);

        if (matchInfo.status == 0) {//进行中
            tvMatchStatus.setSelected(false);
            tvMatchStatus.setEnabled(false);
            tvMatchTime.setTextSize(16);

            // Clears any booking listener left by a recycled not-started row.
            tvMatchStatus.setOnClickListener(null);

            // The score comes from the application, not from matchInfo. Without a score for
            // score_id the row shows "VS".
            MatchScore matchScore = mMainApplication.getMatchScore(matchInfo.score_id);
            if (matchScore == null) {
                tvMatchTime.setText("VS");
            } else {
                tvMatchTime.setText(String.format("%s - %s", matchScore.home_score, matchScore.visit_score));
            }
        } else if (matchInfo.status == 1) {//完结
            tvMatchStatus.setEnabled(true);
            tvMatchStatus.setSelected(false);
            tvMatchStatus.setOnClickListener(null);
            tvMatchTime.setText("VS");
        } else if (matchInfo.status == 2) {//未开赛
            tvMatchTime.setTextSize(14);
            tvMatchTime.setText(TimeUtil.getTime(matchInfo.start_time + "000"));

            // Text and selected state follow the application's booking record, so a redraw after a
            // booking event or request callback corrects the row.
            if (mMainApplication.isBooking(matchInfo.zhibo_id)) {
                tvMatchStatus.setText("已预约");
                tvMatchStatus.setEnabled(true);
                tvMatchStatus.setSelected(true);
            } else {
                tvMatchStatus.setText("预约");
                tvMatchStatus.setEnabled(true);
                tvMatchStatus.setSelected(false);
            }

            // The match is stored as the view's tag and read back in onClick, so a recycled view
            // always acts on the row it was last bound to.
            tvMatchStatus.setTag(matchInfo);
            tvMatchStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MatchInfo matchInfo = (MatchInfo) v.getTag();
                    // Ignores the click while a request for this zhibo_id is still running.
                    if (mapNetBooking != null && mapNetBooking.get(matchInfo.zhibo_id) != null) {
                        return;
                    }
                    // The button state and text change before the request finishes. Each callback
                    // then calls notifyDataSetChanged to redraw from the application's booking
                    // state.
                    if (mMainApplication.isBooking(matchInfo.zhibo_id)) {
                        v.setEnabled(true);
                        v.setSelected(false);
                        cancelBooking(matchInfo);
                        ((TextView) v).setText("预约");
                    } else {
                        v.setEnabled(true);
                        v.setSelected(true);
                        booking(matchInfo);
                        ((TextView) v).setText("已预约");
                    }
                }
            });
        }

        rlMatchInfo.setTag(matchInfo);
        rlMatchInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatchInfo matchInfo = (MatchInfo) v.getTag();
                MatchDetailsActivity.startAction(getActivity(), matchInfo.zhibo_id, matchInfo);
            }
        });

        // The date row is shown for the first row, or when the day of year differs from the row
        // above. For example, rows starting 23:00 and 01:00 on the next day get a date row between
        // them.
        MatchInfo lastMatchInfo = position != 0 ? listMatch.get(position - 1) : null;
        if (lastMatchInfo == null) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(TimeUtil.getDate(matchInfo.start_time + "000"));
        } else if (TimeUtil.getDayOfYear(matchInfo.start_time + "000") != TimeUtil.getDayOfYear(lastMatchInfo.start_time + "000")) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(TimeUtil.getDate(matchInfo.start_time + "000"));
        }

        return convertView;
    }

    @Override
    public void netData() {
        // The loading view appears only for a first page with nothing yet on screen, so a
        // pull-to-refresh over loaded data keeps the list visible.
        if (page == 0 && (listMatch == null || listMatch.size() == 0)) {
            mErrorViewUtil.showLoadding();
        }
        String token = null;
        // Without a stored user, token stays null and the request is still sent.
        if (SPUserDate.getUserInfo() != null) {
            token = SPUserDate.getUserInfo().token;
        }
        // page is incremented before the request is built, so the first request after initViewDate
        // asks for page 1. Page 1 replaces the list and every later page is appended. A failed
        // load-more rolls page back.
        HttpManage.request(HttpManage.createApi().getTeamMatchList(teamId, name, type, "1", ++page, token), this, false, new HttpManage.ResultListener<TeamDetais<MatchInfo>>() {
            @Override
            public void success(TeamDetais<MatchInfo> data) {
                // The team info is passed on from any response that carries it, before the list
                // data is checked.
                if (data != null && data.team != null && mOnGetTeam != null) {
                    mOnGetTeam.getTeam(data.team);
                }

                if (data != null && data.data != null) {
                    if (listMatch == null) {
                        listMatch = new ArrayList<>();
                    }
                    // Page 1 is a refresh or the first load, so old rows are dropped. Later pages
                    // add to the end.
                    if (page == 1) {
                        listMatch.clear();
                    }
                    listMatch.addAll(data.data);

                    if (page == 1) {
                        finishRefresh(true);
                    } else {
                        finishLoadMore(true);
                    }

                    // An empty list after page 1 shows the data error. A later page with no rows
                    // leaves the existing list shown.
                    if (listMatch == null || listMatch.size() == 0) {
                        mErrorViewUtil.showError(TeamMatchListFragment.this.getString(R.string.data_error));
                    } else {
                        mErrorViewUtil.close();
                    }

                    notifyDataSetChanged();
                } else {
                    // A response with no data counts as error code 0, which shows the data error
                    // rather than the network error.
                    error(0, null);
                }
            }

            @Override
            public void error(int code, String message) {
                // The error view is shown only when there is nothing to display, so a failed
                // refresh or load-more keeps the rows already on screen.
                if (listMatch == null || listMatch.size() == 0) {
                    if (code == 0) {
                        mErrorViewUtil.showError(TeamMatchListFragment.this.getString(R.string.data_error));
                    } else {
                        mErrorViewUtil.showError(TeamMatchListFragment.this.getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
                // Page 1 ends the refresh animation. Any other page ends load-more.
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
     * Books a not-started match. The zhibo_id is marked in mapNetBooking before the request, and
     * the mark is cleared in both callbacks so the row becomes clickable again.
     */
    private void booking(MatchInfo matchInfo) {
        if (showLoginDialog()) {
            // Returns without a request when showLoginDialog reports that the user must log in
            // first. The redraw undoes the "已预约" set by the click handler.
            notifyDataSetChanged();
            return;
        }
        if (mapNetBooking == null) {
            mapNetBooking = new HashMap<>();
        }
        mapNetBooking.put(matchInfo.zhibo_id, true);
        // Reached only after showLoginDialog returned false. The token is read without a null
        // check.
        String token = SPUserDate.getUserInfo().token;
        NotificationUtil.openNotification(getActivity(), true);
        HttpManage.request(HttpManage.createApi().bookingLive(token, matchInfo.zhibo_id), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                mapNetBooking.remove(matchInfo.zhibo_id);
                showToast("预约成功");
                // The order id from the response is stored with the booking in the application.
                // cancelBooking later uses it to find the order.
                String orderId = data.get("order_id").getAsString();
                mMainApplication.booking(matchInfo.zhibo_id, orderId, true);
                // Redraws so every row shows the booking stored in the application.
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String message) {
                mapNetBooking.remove(matchInfo.zhibo_id);
                // The redraw restores "预约", because the application never recorded the booking.
                notifyDataSetChanged();
                showToast(message);
            }
        });
    }

    /**
     * 取消预约
     */
    private void cancelBooking(MatchInfo matchInfo) {
        if (showLoginDialog()) {
            return;
        }
        if (mapNetBooking == null) {
            mapNetBooking = new HashMap<>();
        }
        // The false value marks a cancel in progress. The click guard only checks that the key
        // exists, so a cancel blocks clicks the same way a booking does.
        mapNetBooking.put(matchInfo.zhibo_id, false);

        String token = SPUserDate.getUserInfo().token;
        // Expects mMainApplication.mapOrder to hold an order for this zhibo_id. The click handler
        // calls this only when isBooking reports the match as booked.
        String orderId = mMainApplication.mapOrder.get(matchInfo.zhibo_id).id;
        HttpManage.request(HttpManage.createApi().cancelBookingLive(token, orderId), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                mapNetBooking.remove(matchInfo.zhibo_id);
                showToast("取消预约成功");
                // Clears the booking in the application with an empty order id, so later redraws
                // show "预约".
                mMainApplication.booking(matchInfo.zhibo_id, "", false);
                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String message) {
                showToast(message);
                mapNetBooking.remove(matchInfo.zhibo_id);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Must be set before a response arrives, or that response's team info is dropped.
     */
    public void setOnGetTeam(OnGetTeam mOnGetTeam) {
        this.mOnGetTeam = mOnGetTeam;
    }

    public interface OnGetTeam {
        void getTeam(TeamInfo team);
    }


    /**
     * Runs on the main thread, where notifyDataSetChanged is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBus(EvenbusMessage message) {
        // Both actions change state that getView reads from the application (booking records and
        // live scores), so a redraw is enough to apply them.
        if (MainActivity.BOOKING_ACTION.equals(message.action) || MainActivity.MATCH_SCORE_ACTION.equals(message.action)) {
            notifyDataSetChanged();
        }
    }
}
