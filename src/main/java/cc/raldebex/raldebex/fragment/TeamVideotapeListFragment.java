/*
 * Shows a paged list of recorded matches for the league, cup or team given in the arguments, with
 * each row showing the start time, both teams, their logos and scores. initDate reads the
 * arguments that netData sends with every request, and initViewDate starts the first load. netData
 * fills listVideotape page by page and getView binds rows from it. Tapping a row opens
 * VideotapeDetailsActivity for that match.
 */
package cc.raldebex.raldebex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.VideotapeDetailsActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.TeamDetais;
import cc.raldebex.raldebex.model.Videotape;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 录像列表页面
 */
public class TeamVideotapeListFragment extends BaseListFragment2 {

    String teamId;//联赛的、杯赛、球队赛事id
    /**
     * name and type also come from the arguments and are passed unchanged with every request.
     */
    String name;
    String type;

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
        // The divider height here is 1 raw pixel, not converted from dp like the padding.
        setDivider(1, getResources().getColor(R.color.diving));
        setPadding(DensityUtil.dip2px(getActivity(),2), DensityUtil.dip2px(getActivity(),5));
        setRefresh(true);
        setLoad(true);

        //加载数据
        page = 0;
        // With page at 0, netData shows the loading view if the list is empty and asks for page 1.
        netData();
    }

    /**
     * Null until the first successful response; getCount reports 0 for it.
     */
    List<Videotape> listVideotape;

    @Override
    public int getCount() {
        if (listVideotape == null){
            return 0;
        }
        return listVideotape.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape_list,null);
        }

        //初始化控件
        TextView tvTime = convertView.findViewById(R.id.tvTime);
        TextView tvMatchName = convertView.findViewById(R.id.tvMatchName);
        SimpleDraweeView ivTeamHome = convertView.findViewById(R.id.ivTeamHome);
        TextView tvScoreHome = convertView.findViewById(R.id.tvScoreHome);
        TextView tvTeamHomeName = convertView.findViewById(R.id.tvTeamHomeName);
        SimpleDraweeView ivTeamVisiting = convertView.findViewById(R.id.ivTeamVisiting);
        TextView tvTeamVisitingName = convertView.findViewById(R.id.tvTeamVisitingName);
        TextView tvScoreVisiting = convertView.findViewById(R.id.tvScoreVisiting);

        //绑定数据
        Videotape videotape = listVideotape.get(position);
        // Appending three zeros turns the start time, read here as seconds, into a millisecond
        // string: "1500000000" becomes "1500000000000".
        tvTime.setText(getTime(videotape.start_time+"000"));//开始时间
        tvMatchName.setText((videotape.name==null)?"":videotape.name);
        tvScoreHome.setText((videotape.home_score==null)?"":videotape.home_score);
        tvTeamHomeName.setText((videotape.home_team==null)?"":videotape.home_team);
        tvTeamVisitingName.setText((videotape.visit_team==null)?"":videotape.visit_team);
        tvScoreVisiting.setText((videotape.visit_score!=null)?videotape.visit_score:"");

        ivTeamHome.setImageURI(videotape.home_logo);

        ivTeamVisiting.setImageURI(videotape.visit_logo);

        //绑定点击事件
        convertView.setTag(videotape);
        // The match is read from the tag at click time, so a reused row opens the match it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Videotape videotape = (Videotape)v.getTag();
                VideotapeDetailsActivity.startAction(getActivity(),videotape.luxiang_id,videotape);
            }
        });

        return convertView;
    }

    /**
     * 格式化时间
     */
    public String getTime(String time){
        // A parse failure is swallowed and leaves millis at 0. A null start_time, which becomes
        // "null000", therefore prints the epoch's hour and minute in the device time zone.
        long millis = 0;
        try {
            millis = Long.parseLong(time);
        }catch (Exception e){
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Only the hour and minute are shown, in the default time zone; the date is dropped.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        return format.format(calendar.getTime());
    }

    @Override
    public void netData() {
        if(page == 0){
            //加载动画
            if (listVideotape==null || listVideotape.size()==0){
                mErrorViewUtil.showLoadding();
            }
        }

        String token = (SPUserDate.getUserInfo()!=null)?SPUserDate.getUserInfo().token:null;
        HttpManage.request(HttpManage.createApi().getTeamVideotapeList(teamId,name,type,"3",++page,token), this, false, new HttpManage.ResultListener<TeamDetais<Videotape>>() {
            @Override
            public void success(TeamDetais<Videotape> teamDetais) {
                // A null body or data list goes to error with code 0, which gives the data error
                // text.
                if (teamDetais!=null && teamDetais.data!=null){
                    if(listVideotape==null){
                        listVideotape = new ArrayList<Videotape>();
                    }
                    if (page == 1){
                        listVideotape.clear();
                    }
                    listVideotape.addAll(teamDetais.data);

                    if(page == 1){
                        finishRefresh(true);
                    }else {
                        finishLoadMore(true);
                    }

                    if (listVideotape==null || listVideotape.size()==0){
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
            public void error(int errorCode,String msg) {
                // Only an empty list gets the full-screen error; otherwise the current rows stay
                // on screen.
                if (listVideotape==null || listVideotape.size()==0){
                    if (errorCode == 0){
                        mErrorViewUtil.showError(getString(R.string.data_error));
                    }else {
                        mErrorViewUtil.showError(getString(R.string.data_net_error), R.mipmap.icon_no_network);
                    }
                }

                // Unlike later pages, a failed page 1 is not rolled back, so page stays at 1.
                if(page == 1){
                    finishRefresh(false);
                }else {
                    finishLoadMore(false);
                    // the failed page is asked for again next time
                    page--;
                }
            }
        });
    }
}
