/*
 * Shows the signed-in user's collected videotapes as a paged, pull-to-refresh list, and lets each
 * row be opened or removed from the collection. initViewDate resets page to 0 and calls netData.
 * netData pre-increments page, requests that page from the server and merges the reply into
 * listVideotape, which getCount and getView both read. A row's cancel button opens a confirmation
 * dialog whose confirming button calls net_follow. On success, net_follow removes the item locally
 * and redraws without refetching. Loading, empty and failure states are shown through
 * mErrorViewUtil.
 */
package cc.raldebex.raldebex.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.Videotape;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 我的收藏录像列表
 */
public class MyVideotapeCollectionFragment extends BaseListFragment2 {

    /**
     * Backing data for getCount and getView. It stays null until the first successful page
     * arrives, which is why callers check for both null and empty.
     */
    List<Videotape> listVideotape;

    @Override
    public void initViewDate(View v) {
        super.initViewDate(v);
        setDivider(1, getResources().getColor(R.color.diving));
        setPadding(DensityUtil.dip2px(getActivity(), 2), DensityUtil.dip2px(getActivity(), 5));
        setRefresh(true);
        setLoad(true);
        // page holds the last page loaded. netData pre-increments it, so 0 here makes the first
        // request ask for page 1.
        page = 0;
        netData();
    }

    @Override
    public int getCount() {
        return listVideotape == null ? 0 : listVideotape.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled: only a missing view is inflated, while every child view is looked up
        // and rebound on each call.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_videotape_collection, null);
        }

        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvMatchName = view.findViewById(R.id.tvMatchName);
        SimpleDraweeView ivTeam1 = view.findViewById(R.id.ivTeam1);
        TextView tvScore1 = view.findViewById(R.id.tvScore1);
        TextView tvTeamName1 = view.findViewById(R.id.tvTeamName1);
        SimpleDraweeView ivTeam2 = view.findViewById(R.id.ivTeam2);
        TextView tvTeamName2 = view.findViewById(R.id.tvTeamName2);
        TextView tvScore2 = view.findViewById(R.id.tvScore2);
        TextView tvCancelCollection = view.findViewById(R.id.tvCancelCollection);


        Videotape mVideotape = listVideotape.get(i);
        // Appending three zeros turns a start time in seconds into milliseconds, e.g. 90 becomes
        // "90000", which getTime then formats.
        tvTime.setText(getTime(mVideotape.start_time+"000"));


        // Null text fields become empty strings, so a recycled row never keeps the previous item's
        // values.
        tvMatchName.setText(mVideotape.name == null ? "" : mVideotape.name);
        tvScore1.setText(mVideotape.home_score == null ? "" : mVideotape.home_score);
        tvTeamName1.setText(mVideotape.home_team == null ? "" : mVideotape.home_team);
        tvTeamName2.setText(mVideotape.visit_team == null ? "" : mVideotape.visit_team);
        tvScore2.setText(mVideotape.visit_score == null ? "" : mVideotape.visit_score);
        ivTeam1.setImageURI(mVideotape.home_logo);
        ivTeam2.setImageURI(mVideotape.visit_logo);

        // The item is stored in the button's tag so the listener reads the row's current item, not
        // one from an earlier binding of a recycled view.
        tvCancelCollection.setTag(mVideotape);
        tvCancelCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Videotape mVideotape = (Videotape) v.getTag();
                MyDialog.Builder mBuilder = new MyDialog.Builder(getActivity());
                mBuilder.setTitle("提示");
                mBuilder.setMessage("您确定取消收藏该录像吗?");
                // The negative button carries the confirm label and is the one that sends the
                // unfollow request. The positive button only closes the dialog.
                mBuilder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        net_follow(mVideotape);
                        dialog.cancel();
                    }
                });

                mBuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                mBuilder.create().show();
            }
        });

        // Same tag technique as the cancel button. A tap opens the details screen with the item's
        // luxiang_id and the whole object.
        view.setTag(mVideotape);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Videotape data = (Videotape) v.getTag();
                VideotapeDetailsActivity.startAction(getActivity(), data.luxiang_id, data);
            }
        });
        return view;
    }

    /**
     * Parses a millisecond string and formats it as hour and minute in the device's default time
     * zone. An unparsable string, such as "null000" from a missing start_time, leaves time at 0,
     * so the epoch instant is formatted instead.
     */
    public String getTime(String timeStr){

        long time = 0;
        try {
            time = Long.parseLong(timeStr);
        }catch (Exception e){
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(cal.getTime());
    }

    @Override
    public void netData() {

        // The full-screen loading view appears only for the first page when nothing is listed, so
        // refresh and load-more keep the current rows visible.
        if (page == 0) {
            if (listVideotape == null || listVideotape.size() == 0) {
                mErrorViewUtil.showLoadding();
            }
        }

        ////////////////////登陆判断/////////////////////////////////////////////////////
        if (showLoginDialog()) {
            // Returning here leaves page unchanged, so the next call asks for the same page.
            return;
        }
        ////////////////////登陆判断 end//////////////////////////////////////////////////

        String token = SPUserDate.getUserInfo().token;
        // ++page advances the counter before the request is sent, so page already names the page
        // being loaded when either callback runs.
        HttpManage.request(HttpManage.createApi().getFollowVideotapeList(++page, token, "3"), this, false, new HttpManage.ResultListener<List<Videotape>>() {
            @Override
            public void success(List<Videotape> resData) {

                // A null body goes through error with code 0, which shows the data error text
                // rather than the network one.
                if (resData == null) {
                    error(0, null);
                    return;
                }

                if (listVideotape == null) {
                    listVideotape = new ArrayList<>();
                }

                // Page 1 is a fresh load, so old rows are dropped before the new ones are
                // appended. Later pages are only appended.
                if (page == 1) {
                    listVideotape.clear();
                }

                listVideotape.addAll(resData);

                if (page == 1) {
                    finishRefresh(true);
                } else {
                    finishLoadMore(true);
                }

                // An empty result after merging replaces the list with the no-collection message.
                if (listVideotape == null || listVideotape.size() == 0) {
                    mErrorViewUtil.showError(getString(R.string.not_collection_videotape));

                } else {
                    mErrorViewUtil.close();
                }

                notifyDataSetChanged();
            }

            @Override
            public void error(int code, String msg) {
                // An error takes over the screen only when nothing is listed; otherwise existing
                // rows stay and only the refresh or load indicator stops. Code 0 counts as a data
                // error and any other code as a network error.
                if (listVideotape == null || listVideotape.size() == 0) {
                    if (code == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_error));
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

    /**
     * Asks the server to drop one videotape from the collection, with a blocking progress dialog
     * until the reply arrives.
     */
    public void net_follow(final Videotape mVideotape) {

        if (showLoginDialog()) {
            return;
        }
        showDialog("正在请求取消关注");
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, "3", "2", mVideotape.luxiang_id), this, false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject resData) {
                cancelDialog();
                showToast("取消关注成功");
                // Removes the same instance that was stored in the row's tag, then redraws. When
                // the last item goes, the empty message replaces the list.
                listVideotape.remove(mVideotape);
                notifyDataSetChanged();
                if (listVideotape.size() == 0) {
                    mErrorViewUtil.showError(getString(R.string.not_collection_videotape));
                }
            }

            @Override
            public void error(int code, String msg) {
                cancelDialog();
                // On failure the list is left untouched and the server's message is shown as a
                // toast.
                showToast(msg);
            }
        });
    }


}
