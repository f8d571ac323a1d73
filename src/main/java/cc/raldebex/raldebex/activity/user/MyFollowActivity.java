/*
 * Lists the teams the signed-in user follows and lets each one be unfollowed. netData fetches the
 * list into listTeam, and the adapter methods getCount and getView draw it. The error view shows
 * loading, empty or network-error states only while no rows are shown. Returning from the add
 * screen reloads the list. A confirmed unfollow removes the team locally once the server succeeds.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleListActivity2;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.List;

public class MyFollowActivity extends BaseTitleListActivity2 {

    @Override
    protected void initViewDate() {
        super.initViewDate();
        setTitleDate("我的关注",0,"添加");
        setDivider(1,getResources().getColor(R.color.diving));
        netData();
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Opens the add screen for request code 1. The list is reloaded whenever any result comes
        // back.
        startActivityForResult(new Intent(this,AddConcernActivity.class),1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every return, whatever the result code, so teams added on the other screen
        // appear.
        netData();
    }
    List<TeamInfo> listTeam;
    @Override
    public int getCount() {
        // Reports zero rows until the first response fills listTeam.
        if(listTeam == null)
            return 0;
        return listTeam.size();
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a row only when no recycled view is given, then rebinds all children to the
        // team at this position.
        if(view == null)
            view = LayoutInflater.from(this).inflate(R.layout.item_activity_my_follow,null);
        SimpleDraweeView ivTeam = view.findViewById(R.id.ivTeam);
        TextView  tvTeam = view.findViewById(R.id.tvTeam);
        ImageView ivDelete = view.findViewById(R.id.ivDelete);
        final TeamInfo data = listTeam.get(position);
        tvTeam.setText(data.name);
        ivTeam.setImageURI(data.logo);
        // The team is stored on the delete icon, so the listener reads it from the clicked view
        // rather than from the position.
        ivDelete.setTag(data);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TeamInfo teamInfo = (TeamInfo) view.getTag();
                MyDialog.Builder builder = new MyDialog.Builder(MyFollowActivity.this);
                builder.setTitle("提示");
                builder.setMessage("您确定取消关注该球队吗?");
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        net_follow(teamInfo);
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
            }
        });
        return view;
    }


    @Override
    public void netData() {
        if(SPUserDate.getUserInfo() == null) {
            return;
        }
        String token = SPUserDate.getUserInfo().token;
        // The loading view appears only when there are no rows yet, so a refresh keeps the current
        // list visible.
        if(listTeam == null || listTeam.size() == 0)
            mErrorViewUtil.showLoadding();
        HttpManage.request(HttpManage.createApi().my_follow(token),this,false, new HttpManage.ResultListener<List<TeamInfo>>() {
            @Override
            public void success(List<TeamInfo> data) {
                listTeam = data;
                // An empty or null result is passed to error with code 0, which shows the "no
                // follow" message instead of the network error.
                if(listTeam == null || listTeam.size() == 0) {
                    notifyDataSetChanged();
                    error(0,null);
                    return;
                }
                if(listTeam == null)
                    mErrorViewUtil.showError(getString(R.string.not_follow_team));
                else
                    mErrorViewUtil.close();
                notifyDataSetChanged();
            }
            @Override
            public void error(int errorCode, String error_msg) {
                // Errors replace the view only when nothing is listed, so a failed refresh keeps
                // the earlier rows.
                if(listTeam == null || listTeam.size() == 0) {
                    cancelDialog();
                    if(errorCode == 0) {
                        mErrorViewUtil.showError(getString(R.string.data_no_follow));
                    }else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }
            }
        });
    }

    public void net_follow(final TeamInfo teamInfo) {
        // Stops here if a login prompt was needed, so the cached user used for the token is
        // present below.
        if(showLoginDialog())
            return;
        showDialog("正在请求取消关注");
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token,"1","2",teamInfo.id),this,false, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                // Sets the shared static refresh flag on MatchListFragment after a successful
                // unfollow.
                MatchListFragment.isRefresh = true;
                cancelDialog();
                showToast("取消关注成功");
                // Removes the team from the local list instead of fetching again. When the last
                // team is removed, the empty message is shown.
                listTeam.remove(teamInfo);
                notifyDataSetChanged();
                if(listTeam.size() == 0)
                    mErrorViewUtil.showError(getString(R.string.not_follow_team));
            }
            @Override
            public void error(int errorCode, String error_msg) {
                cancelDialog();
                showToast(error_msg);
            }
        });
    }
}
