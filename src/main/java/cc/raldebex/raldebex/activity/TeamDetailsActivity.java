/*
 * Shows a team's page: a header with a blurred logo background, the logo itself and the team name,
 * a follow checkbox, and a four-tab pager of match, video, article and recorded-match lists.
 * startAction packs the team id, name, type and an optional TeamInfo into the intent, and
 * initIntent reads them back under the same keys. The header is filled from that TeamInfo, or
 * later from the match-list fragment through onGetTeam. Follow state is loaded with netIsFollow
 * and changed with net_follow, and both rely on the checkbox's enabled flag to tell user taps from
 * programmatic changes.
 */
package cc.raldebex.raldebex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.fragment.MatchListFragment;
import cc.raldebex.raldebex.fragment.TeamArticleListFragment;
import cc.raldebex.raldebex.fragment.TeamMatchListFragment;
import cc.raldebex.raldebex.fragment.TeamVideoListFragment;
import cc.raldebex.raldebex.fragment.TeamVideotapeListFragment;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 球队详情
 */

public class TeamDetailsActivity extends BaseActivity {

    SimpleDraweeView ivHeadBg;
    SimpleDraweeView ivHead;
    TextView tvTeamName;
    /**
     * Follow toggle; while it is disabled, check changes only update its label and send no
     * request.
     */
    CheckBox tvConcern;
    View viewTabType;
    ViewPager viewPager;

    /**
     * Tab titles; their count sets the adapter's page count, and their order must match the
     * positions in ViewPagerAdapter.getItem.
     */
    List<String> listTab = new ArrayList<>();

    String id;
    String name;
    String type;
    /**
     * Header data, either from the intent or pushed later by TeamMatchListFragment; it may be
     * null.
     */
    TeamInfo mTeamInfo;
    HorizontalTabUtil<String> tabUtil;
    ViewPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the status bar is made transparent and the layout extends under it, so
        // the header image shows behind the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 取消状态栏透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // 设置状态栏颜色
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void initView() {
        ivHeadBg = findViewById(R.id.ivHeadBg);
        ivHead = findViewById(R.id.ivHead);
        tvTeamName = findViewById(R.id.tvTeamName);
        tvConcern = findViewById(R.id.tvConcern);
        viewTabType = findViewById(R.id.viewTabType);
        viewPager = findViewById(R.id.viewPager);
    }

    @Override
    protected void initDate() {
        // Positions 0 to 3 map to the match, video, article and recorded-match fragments.
        listTab.add("比赛");
        listTab.add("视频");
        listTab.add("文章");
        listTab.add("录像");
    }

    public void onClick(View view) {
        // Only the back button is handled; any other view id is ignored.
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }

    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        type = intent.getStringExtra("type");
        // Can be null when the caller passes no TeamInfo; initTeamView then leaves the header
        // empty until onGetTeam supplies one.
        mTeamInfo = (TeamInfo) intent.getSerializableExtra("teaminfo");
    }

    @Override
    protected void initListener() {
        super.initListener();
        tvConcern.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The label follows every check change, including programmatic ones, before the
                // enabled check decides whether to send a request.
                buttonView.setText(isChecked ? "已关注" : "关注");
                if(!tvConcern.isEnabled()){
                    return;
                }
                // A checked box sends "1" (follow) and an unchecked one sends "2" (unfollow).
                net_follow(isChecked ? "1":"2");
            }
        });
        // Runs after the listener is attached, and netIsFollow disables the box before setting it,
        // so loading the server state sends no follow request.
        netIsFollow();
    }

    /**
     * Sets extras under the keys that initIntent reads.
     */
    public static void startAction(Context context, String id, String name, String type, TeamInfo teamInfo) {
        Intent intent = new Intent(context, TeamDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("type", type);
        intent.putExtra("teaminfo", teamInfo);
        context.startActivity(intent);
    }

    @Override
    protected void initViewDate() {
        // Must come first, because setTabList below uses tabUtil, which initTabUtil creates.
        initTabUtil();
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        tabUtil.setTabList(listTab);

        mAdapter.notifyDataSetChanged();
        initTeamView();
    }

    private void initTeamView() {
        if (mTeamInfo == null) return;
        // The background uses the same logo URI, blurred by one pass of a radius-3 box blur;
        // ivHead below shows it unblurred.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mTeamInfo.logo))
                .setPostprocessor(new IterativeBoxBlurPostProcessor(1, 3))
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(ivHeadBg.getController())
                .setImageRequest(imageRequest)
                .build();

        ivHeadBg.setController(controller);

        tvTeamName.setText(mTeamInfo.name == null ? "" : mTeamInfo.name);
        ivHead.setImageURI(mTeamInfo.logo);
    }

    /**
     * Given only to the match-list fragment, so the header can be filled or refreshed from team
     * data that fragment loads.
     */
    TeamMatchListFragment.OnGetTeam onGetTeam = new TeamMatchListFragment.OnGetTeam() {
        @Override
        public void getTeam(TeamInfo info) {
            mTeamInfo = info;
            initTeamView();
        }
    };

    public void initTabUtil(){
        tabUtil = new HorizontalTabUtil<>(viewTabType,viewPager);
        tabUtil.setTextColor(Color.parseColor("#7A808E"));
        tabUtil.setTextColorSelect(Color.parseColor("#383838"));
        tabUtil.setIsShowViewType(true);
        tabUtil.setViewTypeColor(getResources().getColor(R.color.title_color));
        // Tabs fill the available width and the text is not scaled on selection.
        tabUtil.setFill(true,0);
        tabUtil.setIsZoomText(false);
        // The selection indicator is 15dp wide, converted to pixels for this screen's density.
        tabUtil.setViewTypeWidth(DensityUtil.dip2px(this,15));

        tabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<String>() {
            @Override
            public CharSequence setText(String title) {
                return title != null ? title : "";
            }
        });

    }

    /**
     * 请求关注
     */
    public void net_follow(final String isFollow){
        // When showLoginDialog returns true, the box is reset to unchecked while disabled, so the
        // reset neither loops back into this method nor sends a request.
        if(showLoginDialog()){
            tvConcern.setEnabled(false);
            tvConcern.setChecked(false);
            tvConcern.setText("关注");
            tvConcern.setEnabled(true);
            return;
        }
        // Disabled until the request finishes, which blocks repeat taps and keeps the error
        // rollback from firing another request.
        tvConcern.setEnabled(false);

        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token, "1", isFollow,  id),this,false,new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject) {
                // Sets a static flag on MatchListFragment so it reloads after a follow change.
                MatchListFragment.isRefresh = true;
                tvConcern.setEnabled(true);
                showToast("1".equals(isFollow) ? "关注成功" : "取消关注成功");
            }

            @Override
            public void error(int errorID, String errorMsg) {
                showToast(errorMsg);
                // Reverts the box while it is still disabled, so only the label changes, and then
                // enables it again.
                tvConcern.setChecked(!tvConcern.isChecked());
                tvConcern.setEnabled(true);
            }
        });
    }

    /**
     * 请求是否关注监听
     */
    public void netIsFollow(){
        // Logged-out users keep the default unchecked state.
        if(!SPUserDate.isLogin())return;
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().get_follow(token, "1",  id),this,false,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String isFollow) {
                tvConcern.setEnabled(false);
                // The box is checked only for the response "1", and any other value leaves it
                // unchecked. Errors are ignored, so the box keeps its current state.
                tvConcern.setChecked("1".equals(isFollow));
                tvConcern.setEnabled(true);
            }

            @Override
            public void error(int errorID, String errorMsg) {

            }
        });
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for pages its FragmentManager does not already
         * hold. Each new fragment gets the team id, name and type as arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            Bundle bundle = new Bundle();
            bundle.putString("id",id);
            bundle.putString("name",name);
            bundle.putString("type",type);

            if(position == 0){
                fragment = new TeamMatchListFragment();
                ((TeamMatchListFragment) fragment).setOnGetTeam(onGetTeam);
            }else if(position == 1){
                fragment = new TeamVideoListFragment();
            }else if(position == 2){
                fragment = new TeamArticleListFragment();
            }else{
                // Any position from 3 on gets the recorded-match list.
                fragment = new TeamVideotapeListFragment();
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return listTab.size();
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_team_details;
    }
}
