/*
 * Shows one recorded match: a 16:9 header with teams, logos, start time and score, and a ViewPager
 * of tabs below it. The header is first filled from the Videotape passed by startAction, then the
 * detail request by id replaces mVideotape, refreshes the header, and may swap in server tabs and
 * push the recording list into page 0. The two fixed tabs "录像" and "评论" always sit at positions 0
 * and 1, matching the branches of ViewPagerAdapter.getItem. Later tabs open WebFragment pages. The
 * follow checkbox is synced and toggled over the network, and an EventBus message relabels the
 * comment tab with its count.
 */
package cc.raldebex.raldebex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.fragment.VideotapeCommentFragment;
import cc.raldebex.raldebex.fragment.VideotapeCommentListFragment;
import cc.raldebex.raldebex.fragment.VideotapeLineListFragment;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.Videotape;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.ErrorViewUtil;
import cc.raldebex.raldebex.view.HorizontalTabUtil;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录像详情
 */
public class VideotapeDetailsActivity extends BaseActivity {

    RelativeLayout rlMatch;                                                 // 比赛数据
    FrameLayout flMatch;                                                    // 播放框
    View viewTabType;                                                       // 切换导航
    ViewPager viewPager;                                                    // 当前显示布局
    ViewPagerAdapter mAdapter;                                              // 适配器

    TextView tvMatchName;                                                   // 比赛名
    SimpleDraweeView ivHostTeam;                                            // 主队图标
    SimpleDraweeView ivVisitingTeam1;                                       // 客队图标
    TextView tvHostTeam;                                                    // 主队名
    TextView tvVisitingTeam1;                                               // 客队名
    TextView tvDate;                                                        // 比赛时间
    TextView tvScore;                                                       // 比分 XX-XX
    TextView tvMatchStatus1;                                                // 比赛状态
    CheckBox cbCollection;                                                  // 关注收藏
    ImageView ivShare;                                                      // 分享
    ImageView ivBack;                                                       // 返回
    View errorLayout;                                                       // 错误页

    /**
     * Recordings followed by highlights from the detail response; null until a response with url
     * arrives, and handed to page 0 either on creation or afterwards.
     */
    List<Videotape.VideotapeItem> listItem;
    /**
     * Fragments cached by page position; filled lazily by ViewPagerAdapter.getItem and read by
     * netVideotape to reach page 0.
     */
    List<Fragment> listFragment;

    HorizontalTabUtil<Videotape.TabData> tabUtil;
    /**
     * Tab list that getCount reads; starts with the two fixed tabs and may be replaced by the
     * server's table_all list.
     */
    List<Videotape.TabData> listTab = new ArrayList<>();
    ErrorViewUtil mErrorViewUtil;

    String id;                                                              // 录像ID
    /**
     * Intent data at first, then overwritten by the parsed detail response; every use checks it
     * for null.
     */
    Videotape mVideotape;

    boolean isShowScore = false;                                            // 是否显示过开始数据

    /**
     * The videotape extra travels as a Serializable (initIntent reads it with
     * getSerializableExtra), so the header can be drawn before the network reply.
     */
    public static void startAction(Context context, String id, Videotape videotape) {
        Intent intent = new Intent(context, VideotapeDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("videotape", videotape);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under a transparent status bar so the match header background
        // shows behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Paired with unregister in onDestroy; without it the default bus would keep delivering
        // CommentCount to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_videotape_details;
    }

    @Override
    protected void initView() {
        rlMatch = findViewById(R.id.rlMatch);
        flMatch = findViewById(R.id.flMatch);
        viewTabType = findViewById(R.id.viewTabType);
        viewPager = findViewById(R.id.vpVideotapeDetails);
        tvMatchName = findViewById(R.id.tvMatchName);
        ivHostTeam = findViewById(R.id.ivHostTeam);
        ivVisitingTeam1 = findViewById(R.id.ivVisitingTeam1);
        tvHostTeam = findViewById(R.id.tvHostTeam);
        tvVisitingTeam1 = findViewById(R.id.tvVisitingTeam1);
        tvDate = findViewById(R.id.tvDate);
        tvScore = findViewById(R.id.tvScore);
        tvMatchStatus1 = findViewById(R.id.tvMatchStatus1);
        cbCollection = findViewById(R.id.cbCollection);
        ivShare = findViewById(R.id.ivShare);
        ivBack = findViewById(R.id.ivBack);
        errorLayout = findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
    }

    @Override
    protected void initDate() {
        // Fixed tabs at positions 0 and 1, which getItem maps to the recording list and the
        // comment page.
        listTab.add(new Videotape.TabData("录像", null));
        listTab.add(new Videotape.TabData("评论", null));
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        mVideotape = (Videotape) intent.getSerializableExtra("videotape");
        id = intent.getStringExtra("id");
    }

    @Override
    protected void initListener() {
        super.initListener();

        // 关注收藏
        cbCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // netIsFollow, net_follow and the error path disable the box while changing it in
                // code, so those changes send no request here; "1" follows, "2" unfollows.
                if (!cbCollection.isEnabled()) {
                    return;
                }
                net_follow(isChecked ? "1" : "2");
            }
        });

        // 分享
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Falls back to a fixed title when no match data is present; the link is built
                // from the id alone.
                String title = mVideotape != null ? (mVideotape.home_team + "VS" + mVideotape.visit_team) : "我正在乐球吧观看比赛";
                String link = "https://m.videoshare.example/luxiang/detail/" + id + ".html";

                ShareUtils.share(VideotapeDetailsActivity.this,
                        "乐球吧-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。",
                        title,
                        link,
                        R.mipmap.icon_share_logo);
            }
        });

        // 关闭
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 进入队伍
        ivHostTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Team pages need the team ids from mVideotape, so taps are ignored until data
                // exists.
                if (mVideotape == null) {
                    return;
                }
                TeamDetailsActivity.startAction(VideotapeDetailsActivity.this, mVideotape.home_id, mVideotape.home_team, mVideotape.type, null);
            }
        });
        ivVisitingTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideotape == null) {
                    return;
                }
                TeamDetailsActivity.startAction(VideotapeDetailsActivity.this, mVideotape.visit_id, mVideotape.visit_team, mVideotape.type, null);
            }
        });
    }

    @Override
    protected void initViewDate() {
        // 设置比赛框高度
        int screenWidth = DensityUtil.getScreenWidth(this);
        // Divides before multiplying, so the height is rounded down to a multiple of 9: a width of
        // 1080 gives 1080 / 16 = 67, then 67 * 9 = 603 rather than 607.
        int height = screenWidth / 16 * 9;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        rlMatch.setLayoutParams(params);

        // Draws the header from intent data so it shows while the detail request runs.
        initVideotapeData();

        // tabUtil must be created and the adapter set before setTabList, and notifyDataSetChanged
        // lets the pager pick up the tab count.
        initTabUtil();
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        tabUtil.setTabList(listTab);
        mAdapter.notifyDataSetChanged();

        netVideotape();
        netIsFollow();
    }

    // Tab导航初始化
    public void initTabUtil() {
        // Binds the tab strip to viewPager; labels come from each TabData's table_name, with ""
        // for a null entry.
        tabUtil = new HorizontalTabUtil<>(viewTabType, viewPager);
        tabUtil.setTextColor(Color.parseColor("#7A808E"));
        tabUtil.setTextColorSelect(Color.parseColor("#383838"));
        tabUtil.setIsShowViewType(true);
        tabUtil.setViewTypeColor(getResources().getColor(R.color.title_color));
        tabUtil.setFill(true, 0);
        tabUtil.setIsZoomText(false);
        tabUtil.setViewTypeWidth(DensityUtil.dip2px(this, 15));
        tabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<Videotape.TabData>() {
            @Override
            public CharSequence setText(Videotape.TabData tabData) {
                if (tabData != null) {
                    return tabData.table_name;
                }
                return "";
            }
        });
    }

    // 填充录像视图数据
    public void initVideotapeData() {
        // Without data the header keeps its layout defaults.
        if (mVideotape == null) {
            return;
        }

        // Type "1" picks the basketball background, "2" football, anything else the common one.
        if ("1".equals(mVideotape.type))
            rlMatch.setBackgroundResource(R.mipmap.match_bg_basketball_n);
        else if ("2".equals(mVideotape.type))
            rlMatch.setBackgroundResource(R.mipmap.match_bg_football_n);
        else
            rlMatch.setBackgroundResource(R.mipmap.match_bg_commod_n);

        ivHostTeam.setImageURI(mVideotape.home_logo);
        ivVisitingTeam1.setImageURI(mVideotape.visit_logo);
        tvHostTeam.setText(mVideotape.home_team == null ? "" : mVideotape.home_team);
        tvVisitingTeam1.setText(mVideotape.visit_team == null ? "" : mVideotape.visit_team);
        // start_time is in seconds; appending "000" turns it into milliseconds as text, e.g.
        // "1500000000" becomes "1500000000000".
        tvDate.setText(getTime(mVideotape.start_time + "000"));
        tvMatchName.setText(mVideotape.name != null ? mVideotape.name : "");

        // A ready-made score_result wins; otherwise the two scores are joined, e.g. 3 and 1 become
        // "3 - 1".
        if (mVideotape.score_result == null)
            tvScore.setText(String.format("%s - %s", mVideotape.home_score, mVideotape.visit_score));
        else
            tvScore.setText(mVideotape.score_result);
    }

    // 获取比赛时间
    public String getTime(String timeStr) {
        // Text that fails to parse leaves 0, the epoch, shown in the device time zone (e.g.
        // "08:00" at UTC+8); only hour and minute are returned, no date.
        long time = 0;
        try {
            time = Long.parseLong(timeStr);
        } catch (Exception ignored) {}

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(calendar.getTime());
    }

    // 加载录像数据
    public void netVideotape() {
        // The loading view stays until success closes it or error replaces it.
        mErrorViewUtil.showLoadding();

        String url = HttpManage.BASE_URL + "V2_0/Luxiang/LxDetail/luxiang_id/" + id;
        HttpManage.request(
                HttpManage.createApi().getVideotapeDetails(url),
                this,
                false,
                new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject jsonResult) {
                if (mErrorViewUtil == null) {
                    error(0, null);
                    return;
                } else {
                    mErrorViewUtil.close();
                }

                // Without luxiang_info the intent data is kept and still drawn below.
                if (jsonResult.has("luxiang_info")) {
                    mVideotape = new Gson().fromJson(jsonResult.get("luxiang_info").getAsJsonObject().toString(), Videotape.class);
                }

                if (mVideotape != null) {

                    // 初始化选项卡
                    if (mVideotape.table_all != null) {
                        // The server list becomes listTab itself, and the fixed tabs are inserted
                        // in front, so server tabs start at position 2, where getItem creates
                        // WebFragment pages from iframe_url.
                        listTab = mVideotape.table_all;
                        listTab.add(0, new Videotape.TabData("录像", null));
                        listTab.add(1, new Videotape.TabData("评论", null));
                        tabUtil.setTabList(listTab);
                        mAdapter.notifyDataSetChanged();
                    }

                    if (mVideotape.url != null) {
                        listItem = new ArrayList<>();
                        // Order matters for the list page: all luxiang entries come first, then
                        // jijin.
                        listItem.addAll(mVideotape.url.luxiang);
                        listItem.addAll(mVideotape.url.jijin);

                        // If page 0 already exists it was built with the older listItem, so the
                        // new list is pushed in; otherwise getItem hands it over on creation.
                        if (listFragment != null && listFragment.size() > 0) {
                            ((VideotapeLineListFragment) listFragment.get(0)).setListItem(listItem);
                        }
                    }

                    // Redraws the header with the response data.
                    initVideotapeData();
                }
            }

            @Override
            public void error(int code, String msg) {
                // Code 0 shows the no-data text; any other code shows the network error text.
                mErrorViewUtil.showError(getString(code == 0 ? R.string.no_data : R.string.data_net_error));
            }
        });
    }

    // 判断是否已收藏
    public void netIsFollow() {
        // Logged-out users skip the request and the box keeps its default state.
        if (!SPUserDate.isLogin()) { // 未登录取消
            return;
        }

        // Uses the same type "3" as net_follow so both calls refer to the same kind of item.
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().get_follow(token, "3", id),
                this, false, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String isFollow) {
                        // Disable, set, enable: the listener sees the box disabled and sends no
                        // follow request for this sync.
                        cbCollection.setEnabled(false);
                        cbCollection.setChecked("1".equals(isFollow));
                        cbCollection.setEnabled(true);
                    }

                    @Override
                    public void error(int code, String msg) { }
                });
    }

    // 收藏/取消收藏
    public void net_follow(final String isFollow) {
        // When showLoginDialog returns true the tick is undone without a request, using the same
        // disable guard.
        if (showLoginDialog()) {
            cbCollection.setEnabled(false);
            cbCollection.setChecked(false);
            cbCollection.setEnabled(true);
            return;
        }
        // Stays disabled until either callback re-enables it, which blocks repeated taps during
        // the request.
        cbCollection.setEnabled(false);

        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().follow(token,
                        "3",
                        isFollow,
                        id),
                this, false, new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject json) {
                        showToast("1".equals(isFollow) ? "收藏成功" : "取消收藏成功");
                        cbCollection.setEnabled(true);
                    }

                    @Override
                    public void error(int code, String msg) {
                        showToast(msg);
                        // The revert runs while still disabled, so the listener ignores it and no
                        // second request is sent.
                        cbCollection.setChecked(!cbCollection.isChecked());
                        cbCollection.setEnabled(true);
                    }
                });
    }

    /**
     * Runs on the main thread because it updates a view; a count object of 12 gives the label
     * "评论(12)" on tab 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void CommentCount(EvenbusMessage message) {
        if (VideotapeCommentListFragment.COMMENT_COUNT_ACTION.equals(message.action)) {
            ((TextView)tabUtil.getTabView(1)).setText("评论(" + message.object + ")");
        }
    }

    /*
     * =================            ViewPager适配器
     */

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Created fragments are cached by position in listFragment and reused on later calls.
            // A far tab can be asked for before the pages between, so those indexes stay null
            // until their turn.
            if (listFragment == null) {
                listFragment = new ArrayList<>();
            }
            if (listFragment.size() <= position || listFragment.get(position) == null) {
                Fragment fragment;
                // Position 0 gets the current listItem (null before the response), 1 gets the
                // match id, and any later position gets the iframe_url of its tab.
                if (position == 0) {
                    fragment = new VideotapeLineListFragment();
                    ((VideotapeLineListFragment)fragment).setListItem(listItem);
                } else if (position == 1) {
                    fragment = new VideotapeCommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    fragment.setArguments(bundle);
                } else {
                    fragment = new WebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", listTab.get(position).iframe_url);
                    fragment.setArguments(bundle);
                }
                // Pads with nulls up to the position, e.g. size 1 and position 3 adds entries 1, 2
                // and 3 before set replaces index 3.
                while (listFragment.size() <= position) {
                    listFragment.add(null);
                }
                listFragment.set(position, fragment);
                return fragment;
            } else {
                return listFragment.get(position);
            }
        }

        @Override
        public int getCount() {
            // The page count follows listTab, so replacing it and calling notifyDataSetChanged
            // adds the server tabs.
            return listTab.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Left empty so pages scrolled away are not detached by FragmentPagerAdapter and stay
         * consistent with the listFragment cache.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {}
    }

}
