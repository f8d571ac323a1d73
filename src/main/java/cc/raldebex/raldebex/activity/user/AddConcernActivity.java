/*
 * Shows leagues in one list and the teams of the selected league in another, and lets the user
 * follow or unfollow each team. netGetAllTeam loads the whole league and team tree into
 * listLeagueMatchInfo. Both adapters read that list, and the team adapter uses newSelectPosition
 * to choose which league's ch_data it shows. A follow change is written to the TeamInfo at once
 * and sent by net_follow, then kept or reverted when the reply arrives. While a team's request is
 * in flight, mapNowNetFollow holds it, and its checkbox and row ignore further taps.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.model.LeagueMatchInfo;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.ErrorViewUtil;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddConcernActivity extends BaseTitleActivity {
    ListView lvLeagueMatch;
    ListView lvTeam;
    View errorLayout;
    ErrorViewUtil mErrorViewUtil;

    /**
     * The whole tree from the server, with each league carrying its teams in ch_data. It is null
     * until the first successful load, and both adapters treat null as empty.
     */
    List<LeagueMatchInfo> listLeagueMatchInfo;

    BaseAdapter mLeagueMatchAdapter;
    BaseAdapter mTeamAdapter;

    /**
     * Index into listLeagueMatchInfo of the league whose teams are shown. It starts at the first
     * league and is not reset when data reloads, so TeamAdapter.getCount checks it against the
     * list size.
     */
    int newSelectPosition = 0;

    /**
     * Maps a team id to the TeamInfo whose follow request is still in flight. It is created on the
     * first request, and both reply callbacks remove their entry.
     */
    Map<String, TeamInfo> mapNowNetFollow;

    public static void startAction(Context context) {
        Intent intent = new Intent(context, AddConcernActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_add_concern;
    }

    @Override
    protected void initView() {
        lvLeagueMatch = findViewById(R.id.lvLeagueMatch);
        lvTeam = findViewById(R.id.lvTeam);
        errorLayout = findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
        setTitleDate("添加关注");
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Tapping the error view retries the full load.
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netGetAllTeam();
            }
        });
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {
        // The adapters must exist before netGetAllTeam runs, because its success callback notifies
        // both.
        mLeagueMatchAdapter = new LeagueMatchAdapter();
        mTeamAdapter = new TeamAdapter();
        lvLeagueMatch.setAdapter(mLeagueMatchAdapter);
        lvTeam.setAdapter(mTeamAdapter);
        netGetAllTeam();
    }

    /**
     * Each row is a checkbox that acts like a radio button: only the row at newSelectPosition
     * shows as checked, on a white background.
     */
    class LeagueMatchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (listLeagueMatchInfo == null) {
                return 0;
            }
            return listLeagueMatchInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AddConcernActivity.this)
                        .inflate(R.layout.item_activity_concern_league_match, null);
            }
            LeagueMatchInfo leagueMatchInfo = listLeagueMatchInfo.get(position);
            final CheckBox cbLeagueMatch = convertView.findViewById(R.id.cbLeagueMatch);

            cbLeagueMatch.setText(leagueMatchInfo.name);

            // The tag is set before the setChecked calls below. A recycled view still has its
            // previous listener, which reads this tag, so it sees the new position and changes
            // nothing: for the selected row the tag equals newSelectPosition, and for other rows
            // the unchecked branch finds no match.
            cbLeagueMatch.setTag(position);

            // The default background is reset first, since a recycled view may have been the white
            // selected row.
            cbLeagueMatch.setBackgroundColor(getResources().getColor(R.color.bg));

            if (position == newSelectPosition) {
                cbLeagueMatch.setChecked(true);
                cbLeagueMatch.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                cbLeagueMatch.setChecked(false);
            }

            cbLeagueMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a check switches leagues. Unchecking the current row ticks it again and
                    // changes nothing in the data.
                    if (isChecked) {
                        int checkedPosition = (Integer) buttonView.getTag();
                        if (checkedPosition != newSelectPosition) {
                            // This list is redrawn to move the check and background, and the team
                            // list to show the new league's ch_data.
                            newSelectPosition = checkedPosition;

                            notifyDataSetChanged();
                            mTeamAdapter.notifyDataSetChanged();
                        }
                    } else if ((Integer) buttonView.getTag() == newSelectPosition) {
                        buttonView.setChecked(true);
                    }
                }
            });
            return convertView;
        }
    }

    class TeamAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns zero when no data has loaded, when newSelectPosition is past the end (for
            // example after a reload returned fewer leagues), or when that league has no team
            // list.
            if (listLeagueMatchInfo == null || listLeagueMatchInfo.size() <= newSelectPosition ||
                    listLeagueMatchInfo.get(newSelectPosition).ch_data == null) {
                return 0;
            }
            return listLeagueMatchInfo.get(newSelectPosition).ch_data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AddConcernActivity.this)
                        .inflate(R.layout.item_activity_concern_team, null);
            }
            TeamInfo teamInfo = listLeagueMatchInfo.get(newSelectPosition).ch_data.get(position);
            SimpleDraweeView ivTeam = convertView.findViewById(R.id.ivTeam);
            TextView tvTeamName = convertView.findViewById(R.id.tvTeamName);
            CheckBox cbConcern = convertView.findViewById(R.id.cbConcern);

            ivTeam.setImageURI(teamInfo.logo);
            tvTeamName.setText(teamInfo.name);

            // The listener is cleared before setChecked, so restoring a recycled view's state is
            // not taken as a user toggle that sends a request.
            cbConcern.setOnCheckedChangeListener(null);
            // is_follow "1" means followed and anything else shows as not followed; this screen
            // writes "2" for unfollowed.
            cbConcern.setChecked("1".equals(teamInfo.is_follow));
            cbConcern.setText("1".equals(teamInfo.is_follow) ? "取消关注" : "关注");

            cbConcern.setTag(teamInfo);

            cbConcern.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TeamInfo team = (TeamInfo) buttonView.getTag();
                    // While this team's request is in flight, any toggle is undone so the box
                    // matches is_follow, which already holds the optimistic value. The inner
                    // setChecked re-enters here, finds the box consistent, and stops.
                    if (mapNowNetFollow != null && mapNowNetFollow.get(team.id) != null) {
                        if ("1".equals(team.is_follow)) {
                            if (!isChecked) {
                                buttonView.setChecked(!isChecked);
                            }
                        } else {
                            if (isChecked) {
                                buttonView.setChecked(!isChecked);
                            }
                        }
                    } else {
                        // Otherwise the model is updated at once, redrawn, and the request is
                        // sent; net_follow reverts is_follow if it fails. Example: checking the
                        // box on an unfollowed team sets is_follow to "1" and sends type "1".
                        team.is_follow = isChecked ? "1" : "2";
                        notifyDataSetChanged();
                        net_follow(team, team.id, isChecked ? "1" : "2");
                    }
                }
            });

            convertView.setTag(teamInfo);

            // Tapping the row toggles the follow state the same way, but does nothing while a
            // request for this team is pending.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeamInfo team = (TeamInfo) v.getTag();
                    if (mapNowNetFollow == null || mapNowNetFollow.get(team.id) == null) {
                        team.is_follow = "1".equals(team.is_follow) ? "2" : "1";
                        notifyDataSetChanged();
                        net_follow(team, team.id, team.is_follow);
                    }
                }
            });
            return convertView;
        }
    }

    public void netGetAllTeam() {
        // Nothing is requested when showLoginDialog() returns true.
        if (showLoginDialog()) return;

        mErrorViewUtil.showLoadding();

        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().all_team(token), this, false,
                new HttpManage.ResultListener<List<LeagueMatchInfo>>() {
                    @Override
                    public void success(List<LeagueMatchInfo> data) {
                        mErrorViewUtil.close();
                        // The new list replaces the old one. newSelectPosition is kept, so the
                        // same index stays selected.
                        listLeagueMatchInfo = data;
                        mLeagueMatchAdapter.notifyDataSetChanged();
                        mTeamAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void error(int code, String msg) {
                        mErrorViewUtil.showError(getResources().getString(R.string.data_net_error));
                    }
                });
    }

    public void net_follow(final TeamInfo teamInfo, final String id, final String type) {
        if (showLoginDialog()) return;

        if (mapNowNetFollow == null) {
            mapNowNetFollow = new HashMap<>();
        }
        // The team is registered before the request is sent, so the adapter blocks further toggles
        // for this id until a callback removes it.
        mapNowNetFollow.put(id, teamInfo);

        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, "1", type, id),
                this, false,
                new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject data) {
                        showToast("1".equals(type) ? "关注成功" : "取消关注成功");
                        TeamInfo team = mapNowNetFollow.get(id);
                        mapNowNetFollow.remove(id);
                        // Confirms the value the adapter already set optimistically.
                        team.is_follow = type;
                        mTeamAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void error(int code, String msg) {
                        showToast(msg);

                        TeamInfo team = mapNowNetFollow.get(id);
                        mapNowNetFollow.remove(id);
                        // Reverts to the opposite of the requested type: a failed follow ("1")
                        // becomes "2", and a failed unfollow becomes "1".
                        team.is_follow = "1".equals(type) ? "2" : "1";

                        mTeamAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void finish() {
        // Result code 1 is set on every finish() call, whether or not any follow state changed.
        setResult(1);
        super.finish();
    }
}
