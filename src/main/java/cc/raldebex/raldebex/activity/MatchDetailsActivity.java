/*
 * Shows one match in detail: a header with teams, logos, start time and score, a pager of tabs, an
 * optional banner advert, an in-page video player and a booking toggle. initIntent takes the match
 * id and an optional MatchInfo from the intent, and it needs cbAppointment bound by initView
 * beforehand. initViewDate sizes the header, builds the tabs and pager, then sends three
 * independent requests for match details, adverts and chat history. netMatch replaces matchInfo
 * and listTab, then refreshes the header and pager. The chat tab at index 0 gets its member count
 * from history, IM broadcasts and score events over EventBus.
 */
package cc.raldebex.raldebex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.dialog.BaseListDialogFragment;
import cc.raldebex.raldebex.dialog.ListDialog;
import cc.raldebex.raldebex.dialog.RightListDialog;
import cc.raldebex.raldebex.fragment.MatchChatFragment;
import cc.raldebex.raldebex.fragment.WebFragment;
import cc.raldebex.raldebex.model.Advert;
import cc.raldebex.raldebex.model.AdvertVideo;
import cc.raldebex.raldebex.model.Advertisement;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.MatchDetails;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.model.im.ImMessage;
import cc.raldebex.raldebex.model.im.Room;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.service.im.ImService;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.NotificationUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.ErrorViewUtil;
import cc.raldebex.raldebex.view.HorizontalTabUtil;
import cc.raldebex.raldebex.view.Video.NEMediaController;
import cc.raldebex.raldebex.view.Video.NEVideoView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 比赛详情
 */

public class MatchDetailsActivity extends BaseActivity {

    /**
     * EventBus action for the chat history list posted by net_History. Prefixing the class name
     * keeps it apart from other actions on the same bus.
     */
    public static final String MATCH_HISTORY_CHAT_ACTION = MatchDetailsActivity.class.getName() + ".MATCH_HISTORY_CHAT_ACTION";
    /**
     * Header container; initViewDate gives it a 16:9 height from the screen width.
     */
    RelativeLayout rlMatch;
    RelativeLayout rlMatchInfo;
    RelativeLayout rlAdvertisement;
    RelativeLayout rlAdvertisement2;
    FrameLayout flMatch;
    ViewPager viewPager;
    View viewTabType;
    TextView tvMatchName;
    SimpleDraweeView ivHostTeam;
    SimpleDraweeView ivVisitingTeam1;
    TextView tvHostTeam;
    TextView tvVisitingTeam1;
    TextView tvDate;
    TextView tvScore;
    TextView tvMatchStatus1;

    ImageView ivCloseAdvertisement;
    SimpleDraweeView ivAdvertisement2;
    CheckBox cbAppointment;

    /**
     * Video area laid over the header; hidden until playVideo and hidden again by stopVideo.
     */
    RelativeLayout rlVideo;
    protected NEVideoView surfaceVideo;
    protected NEMediaController NEController;
    protected View videoProgress;
    RelativeLayout rlVideoTitle;
    TextView tvVideoTitle;

    /**
     * Shows the loading and error states for the match request, and its retry tap calls netMatch
     * again.
     */
    ErrorViewUtil mErrorViewUtil;
    View errorLayout;


    //Fragment
    List<Fragment> listFragment;
    /**
     * Adapter over listFragment and listTab; the page count always follows listTab.
     */
    ViewPagerAdapter mAdapter;

    //Tab
    HorizontalTabUtil<MatchInfo.TabData> tabUtil;
    /**
     * Starts with only the chat tab from initDate, so the pager has one page before netMatch.
     * After netMatch it is matchInfo.table_all with the chat tab put in front, so index 0 is
     * always chat and index n is table_all entry n-1.
     */
    List<MatchInfo.TabData> listTab = new ArrayList<MatchInfo.TabData>();

    /**
     * Match id from the intent extra or the data URI. It is used for request URLs, the chat room,
     * the booking key and the page ids.
     */
    String id;
    /**
     * Stays null until netMatch returns when the intent carried no "match" extra, which is why the
     * click handlers and dialogs check it first.
     */
    MatchInfo matchInfo;
    /**
     * First entry of the advert list from netAdvertisement; null hides the banner.
     */
    Advert mAdvert;
    AdvertVideo mAdvertVideo;

    /**
     * Null while no video is playing; playVideo sets the shared VideoPlayUtil instance and
     * stopVideo clears it.
     */
    protected VideoPlayUtil mVideoPlayUtil;

    ImMessageReceiver mImMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImMessageReceiver = new ImMessageReceiver();
        // IM broadcasts under this action update the chat tab count. The receiver is unregistered
        // in onDestroy(). They come only from the app's own ImService, so from API 33 on the
        // receiver is not exported to other apps.
        IntentFilter intentFilter = new IntentFilter(ImService.IM_MESSAGE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mImMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mImMessageReceiver, intentFilter);
        // Needed for onEvenBus to get score updates; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra "id" wins over the URI's "id" query parameter, the same order initIntent uses.
        Uri uri = intent.getData();
        String uriId = uri != null ? uri.getQueryParameter("id") : null;
        String id = intent != null && intent.getStringExtra("id") != null ? intent.getStringExtra("id") : uriId;
        // Pages are rebuilt only when the id really changes. Old fragments are detached and
        // removed, and listFragment is cleared, so getItem() creates fresh ones for the new match.
        // commitAllowingStateLoss() tolerates onNewIntent arriving after state was saved.
        // An intent without any id keeps the match shown. Pages never created are null in
        // listFragment and are skipped.
        if (id != null && !id.equals(this.id)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : listFragment) {
                if (fragment == null) {
                    continue;
                }
                transaction.detach(fragment);
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            listFragment.clear();
            // Makes getIntent() return the new intent before init() runs again for the new match.
            setIntent(intent);
            init();
        }
    }

    @Override
    protected void initView() {
        rlMatch = findViewById(R.id.rlMatch);
        rlMatchInfo = findViewById(R.id.rlMatchInfo);
        rlAdvertisement = findViewById(R.id.rlAdvertisement);
        rlAdvertisement2 = findViewById(R.id.rlAdvertisement2);
        flMatch = findViewById(R.id.flMatch);
        viewTabType = findViewById(R.id.viewTabType);
        viewPager = findViewById(R.id.viewPagerMatch);
        tvMatchName = findViewById(R.id.tvMatchName);
        ivHostTeam = findViewById(R.id.ivHostTeam);
        ivVisitingTeam1 = findViewById(R.id.ivVisitingTeam1);
        tvHostTeam = findViewById(R.id.tvHostTeam);
        tvVisitingTeam1 = findViewById(R.id.tvVisitingTeam1);
        tvDate = findViewById(R.id.tvDate);
        tvScore = findViewById(R.id.tvScore);
        tvMatchStatus1 = findViewById(R.id.tvMatchStatus1);
        ivCloseAdvertisement = findViewById(R.id.ivCloseAdvertisement);
        ivAdvertisement2 = findViewById(R.id.ivAdvertisement2);
        rlVideo = findViewById(R.id.rlVideo);
        surfaceVideo = findViewById(R.id.surfaceVideo);
        NEController = findViewById(R.id.NEController);
        videoProgress = findViewById(R.id.videoProgress);
        rlVideoTitle = findViewById(R.id.rlVideoTitle);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        cbAppointment = findViewById(R.id.cbAppointment);

        // ErrorViewUtil is wrapped around errorLayout here, so initListener can attach the retry
        // click only after initView.
        errorLayout = findViewById(R.id.errorLayout);
        mErrorViewUtil = new ErrorViewUtil(this, errorLayout);
    }

    @Override
    protected void initDate() {
        // Placeholder chat tab so the pager shows the chat page before match details arrive.
        listTab.add(new MatchInfo.TabData("聊天", null));
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        // The URI parameter is read first and the extra then overrides it; with neither, id keeps
        // its previous value (null on a first open).
        Uri uri = intent.getData();
        if (uri != null) {
            id = uri.getQueryParameter("id");
        }
        if (intent.getStringExtra("id") != null) {
            id = intent.getStringExtra("id");
        }
        // May be null; initMatchData then leaves the header empty until netMatch fills it.
        matchInfo = (MatchInfo) intent.getSerializableExtra("match");
        // The checkbox mirrors the booking the application has stored for this id.
        cbAppointment.setChecked(mMainApplication.isBooking(id));
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Tapping the status text hides the player controls and opens the stream chooser.
        tvMatchStatus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NEController.hide();
                showLineMenu();
            }
        });

        ivHostTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Team pages need the team ids from matchInfo, so taps do nothing until it is
                // known.
                if (matchInfo == null) {
                    return;
                }
                TeamDetailsActivity.startAction(MatchDetailsActivity.this, matchInfo.home_id,
                        matchInfo.home_team, matchInfo.type, null);
            }
        });
        ivVisitingTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (matchInfo == null) {
                    return;
                }
                TeamDetailsActivity.startAction(MatchDetailsActivity.this, matchInfo.visit_id,
                        matchInfo.visit_team, matchInfo.type, null);
            }
        });
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netMatch();
            }
        });
        // Changes made while the box is disabled are ignored. booking() relies on this to reset
        // the box without sending another request, and the box stays disabled while a request is
        // in flight.
        cbAppointment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!cbAppointment.isEnabled()) {
                    return;
                }
                if (isChecked) {
                    booking();
                } else {
                    cancelBooking();
                }
            }
        });
    }

    /**
     * Handles the back and share taps by view id. The share title uses the team names once
     * matchInfo is known and a generic line otherwise; the link is built from id.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        } else if (v.getId() == R.id.ivShare) {
            ShareUtils.share(this, "赛事汇-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。",
                    matchInfo != null ? matchInfo.home_team + "VS" + matchInfo.visit_team : "我正在赛事汇观看比赛",
                    "https://m.sportsapp.example/zhibo/" + id + ".html",
                    R.mipmap.icon_share_logo);
        }
    }

    @Override
    protected void initViewDate() {
        int mScreenWidth = DensityUtil.getScreenWidth(this);
        // Dividing before multiplying truncates: a 1080 px width gives 1080/16 = 67, then 67 * 9 =
        // 603 instead of 607.
        int mVideoHeight = (mScreenWidth / 16) * 9;
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mVideoHeight);
        rlMatch.setLayoutParams(rlParams);

        RelativeLayout.LayoutParams rlVideoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mVideoHeight);
        // Keeps the video box on the bottom edge of the header so it covers the same area.
        rlVideoParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flMatch);
        rlVideo.setLayoutParams(rlVideoParams);

        // The header is first filled from the intent's matchInfo. tabUtil has to exist before
        // setTabList, and the adapter must be on the pager before the tabs are listed.
        initMatchData();
        initTabUtil();
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        tabUtil.setTabList(listTab);
        mAdapter.notifyDataSetChanged();

        // The three requests are independent and their callbacks may arrive in any order.
        netMatch();
        netAdvertisement();
        net_History(id);
    }

    public void initMatchData() {
        if (matchInfo == null) {
            return;
        }

        // Type "1" and type "2" each pick their own background, and any other value gets the
        // common one.
        if ("1".equals(matchInfo.type)) {
            flMatch.setBackgroundResource(R.mipmap.match_bg_basketball_n);
        } else if ("2".equals(matchInfo.type)) {
            flMatch.setBackgroundResource(R.mipmap.match_bg_football_n);
        } else {
            flMatch.setBackgroundResource(R.mipmap.match_bg_commod_n);
        }
        ivHostTeam.setImageURI(matchInfo.home_logo);
        ivVisitingTeam1.setImageURI(matchInfo.visit_logo);
        tvHostTeam.setText(matchInfo.home_team == null ? "" : matchInfo.home_team);
        tvVisitingTeam1.setText(matchInfo.visit_team == null ? "" : matchInfo.visit_team);
        // start_time is taken as seconds; appending "000" turns "123" into "123000" milliseconds.
        // A null start_time becomes "null000", which fails to parse in getTime.
        tvDate.setText(getTime(matchInfo.start_time + "000"));
        tvMatchName.setText(matchInfo.name != null ? matchInfo.name : "");
        tvVideoTitle.setText(matchInfo.home_team + "\t\tVS\t\t" + matchInfo.visit_team);

        // Started matches show the live score cached in the application, or "VS" until one
        // arrives; booking is only offered before the start.
        if (matchInfo.isStart()) {
            MatchScore mMatchScore = mMainApplication.getMatchScore(matchInfo.score_id);
            if (mMatchScore == null) {
                tvScore.setText("VS");
            } else {
                tvScore.setText(String.format("%s - %s", mMatchScore.home_score, mMatchScore.visit_score));
            }
            cbAppointment.setVisibility(View.GONE);
        } else {
            tvScore.setText("VS");
            cbAppointment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats a millisecond timestamp string as hours and minutes in the device time zone.
     * Unparsable input leaves date at 0, so the epoch's local time is shown instead of failing.
     */
    public String getTime(String time) {
        long date = 0;
        try {
            date = Long.parseLong(time);
        } catch (Exception e) {
        }
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(date);
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm");
        return mSimpleDateFormat.format(startCalendar.getTime());
    }

    /**
     * Shows the banner for mAdvert or hides it when there is none. The close button hides it only
     * for the current screen.
     */
    public void initAdvertisement2() {
        if (mAdvert == null) {
            rlAdvertisement2.setVisibility(View.GONE);
            return;
        }
        rlAdvertisement2.setVisibility(View.VISIBLE);
        ivAdvertisement2.setImageURI(mAdvert.img);
        ivCloseAdvertisement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlAdvertisement2.setVisibility(View.GONE);
            }
        });
        rlAdvertisement2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Binds the tab strip to the pager. A tab's label is its table_name, and a null tab shows an
     * empty label.
     */
    public void initTabUtil() {
        tabUtil = new HorizontalTabUtil<>(viewTabType, viewPager);
        tabUtil.setTextColor(Color.parseColor("#7A808E"));
        tabUtil.setTextColorSelect(Color.parseColor("#383838"));
        tabUtil.setIsShowViewType(true);
        tabUtil.setViewTypeColor(getResources().getColor(R.color.title_color));
        tabUtil.setFill(true, 0);
        tabUtil.setIsZoomText(false);
        // Width of the selection indicator under the tab: 15 dp converted to pixels.
        tabUtil.setViewTypeWidth(DensityUtil.dip2px(this, 15));
        tabUtil.setOnSetTextListener(new HorizontalTabUtil.OnSetTextListener<MatchInfo.TabData>() {
            @Override
            public CharSequence setText(MatchInfo.TabData tabData) {
                if (tabData != null) {
                    return tabData.table_name;
                }
                return "";
            }
        });
    }

    public void showLineMenu() {
        // With no match or no stream entries, only a toast is shown.
        if (matchInfo == null || matchInfo.url == null || matchInfo.url.size() == 0) {
            showToast(getString(R.string.notVideo));
            return;
        }
        BaseListDialogFragment mBaseListDialogFragment;
        // In full screen the chooser opens as a right-side list, otherwise as an ordinary list
        // dialog.
        if (NEController.mIsFullScreen) {
            mBaseListDialogFragment = new RightListDialog();
        } else {
            mBaseListDialogFragment = new ListDialog();
        }
        mBaseListDialogFragment.setStringAdapter(new BaseListDialogFragment.StringAdapter() {

            @Override
            public int getCount() {
                if (matchInfo != null && matchInfo.url != null) {
                    return matchInfo.url.size();
                }
                return 0;
            }

            @Override
            public CharSequence getItemString(int i) {
                // Type 1 entries are web links. Their name gets " link" appended, then the last
                // four characters are covered by the link icon: for "HD", "HD link" has length 7,
                // so the span runs from index 3 to 7.
                if (matchInfo.url.get(i).type == 1) {
                    SpannableString mSpannableString = new SpannableString(matchInfo.url.get(i).name + " link");
                    Drawable drawable = getResources().getDrawable(R.mipmap.match_icon_link_n);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    mSpannableString.setSpan(span, mSpannableString.length() - 4, mSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    return mSpannableString;
                }
                return matchInfo.url.get(i).name;
            }

            @Override
            public boolean isSelect(int i) {
                // Marks the entry whose url equals the player's current source; with no player
                // nothing is marked.
                if (mVideoPlayUtil == null) {
                    return false;
                }
                String url = mVideoPlayUtil.getDataSource();
                return matchInfo.url != null && matchInfo.url.get(i).url != null && matchInfo.url.get(i).url.equals(url);
            }

            @Override
            public void onClick(int i) {
                // Links open in a web activity that gets the chat messages already loaded in the
                // chat page, or null if page 0 has not been created. Any other type plays in this
                // screen.
                String url = matchInfo.url.get(i).url;
                if (matchInfo.url.get(i).type == 1) {
                    //link
                    List<ImMessage> listMessage;
                    if (listFragment != null && listFragment.size() > 0 && listFragment.get(0) instanceof MatchChatFragment) {
                        listMessage = ((MatchChatFragment) listFragment.get(0)).getListMessage();
                    } else {
                        listMessage = null;
                    }
                    LiveVideoWebActivity.startAction(MatchDetailsActivity.this, url, id,
                            matchInfo, listMessage);
                } else {
                    //video
                    playVideo(url);
                }
            }

            @Override
            public void dismiss() {

            }
        });
        // Only the ListDialog variant gets a title.
        if (mBaseListDialogFragment instanceof ListDialog) {
            ((ListDialog) mBaseListDialogFragment).setTitle("选择直信号");
        }
        mBaseListDialogFragment.show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A video paused by onStop is started again from its source, and the full screen or normal
        // layout is applied once more.
        if (mVideoPlayUtil != null && mVideoPlayUtil.isPaused()) {
            playVideo(mVideoPlayUtil.getDataSource());
            fullScreen(NEController.mIsFullScreen);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoPlayUtil != null) {
            // Pausing here is what makes the onResume check above restart playback.
            mVideoPlayUtil.pause();
        }
    }

    /**
     * Stops video first, closes the IM socket through the service, then undoes the receiver and
     * EventBus registrations made in onCreate.
     */
    @Override
    protected void onDestroy() {
        stopVideo();
        ImService.serviceCloseSoket(this);
        unregisterReceiver(mImMessageReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, back only leaves full screen instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && NEController.mIsFullScreen) {
            NEController.fullScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * During full-screen playback both buttons first leave full screen. Otherwise the back button
     * closes the screen and the close button stops the video.
     */
    public void onVideoClick(View view) {
        if (view.getId() == R.id.ivBackVideo) {
            if (mVideoPlayUtil.isPlaying() && NEController.mIsFullScreen) {
                NEController.fullScreen();
            } else {
                finish();
            }
        } else if (view.getId() == R.id.ivVideoClose) {
            if (mVideoPlayUtil.isPlaying() && NEController.mIsFullScreen) {
                NEController.fullScreen();
            } else {
                stopVideo();
            }
        }
    }

    /**
     * The id and the serialized match go into the extras that initIntent reads.
     */
    public static void startAction(Context context, String id, MatchInfo matchInfo) {
        Intent intent = new Intent(context, MatchDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("match", matchInfo);
        context.startActivity(intent);
    }

    /**
     * Each call reuses the shared player and sets its views and listeners again, replacing the
     * ones from an earlier call, so switching streams needs no teardown here.
     */
    public void playVideo(String url) {
        rlVideo.setVisibility(View.VISIBLE);
        mVideoPlayUtil = VideoPlayUtil.getInstance();
        mVideoPlayUtil.setNEMediaController(NEController);
        mVideoPlayUtil.setSurfaceView(surfaceVideo);
        mVideoPlayUtil.setBufferView(videoProgress);
        surfaceVideo.setMediaController(NEController);
        mVideoPlayUtil.setMediaType("videoondemand");
        NEController.isShowLineView(true);
        NEController.isShowTimeView(false);
        NEController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                fullScreen(isFullScreen);
            }
        });
        NEController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                rlVideoTitle.setVisibility(View.VISIBLE);
            }
        });
        NEController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                rlVideoTitle.setVisibility(View.GONE);
            }
        });
        NEController.setSwitchLineLitener(new NEMediaController.SwitchLineLitener() {
            @Override
            public void switchLine() {
                showLineMenu();
            }
        });
        // Playback ending and playback errors both tear the player down through stopVideo.
        mVideoPlayUtil.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer player) {
                stopVideo();
            }
        });
        mVideoPlayUtil.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int what, int extra) {
                stopVideo();
                // A toast appears only when the error carries any detail. A callback with a null
                // player and zero codes closes the video silently.
                if (player != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                return true;
            }
        });
        mVideoPlayUtil.play(this, url.toString());
    }

    /**
     * Full screen is left first so the orientation and layout are restored before the video box is
     * hidden. The player reference is then nulled so later checks see no video.
     */
    public void stopVideo() {
        if (NEController.mIsFullScreen) {
            NEController.fullScreen();
        }
        rlVideo.setVisibility(View.GONE);
        if (mVideoPlayUtil != null) {
            mVideoPlayUtil.destroy();
            mVideoPlayUtil = null;
        }
    }

    /**
     * Switches the video box between covering the whole window and the 16:9 header slot, and also
     * switches touch gestures, orientation and system bars.
     */
    public void fullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rlVideo.setLayoutParams(mLayoutParams);
            surfaceVideo.isTouchOperation = true;

            // The screen turns to landscape only when the video is at least as wide as it is tall,
            // so a portrait video keeps the current orientation.
            if (mVideoPlayUtil.mVideoWidth >= mVideoPlayUtil.mVideoHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Hides the status and navigation bars; sticky immersive mode brings them back only
            // briefly on a swipe.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            int mScreenWidth = DensityUtil.getAbsolutelyScreenWidth(this);
            // Same 16:9 rule as initViewDate, based on the absolute screen width.
            int mVideoHeight = (mScreenWidth / 16) * 9;
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mVideoHeight);
            mLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flMatch);
            rlVideo.setLayoutParams(mLayoutParams);
            surfaceVideo.isTouchOperation = false;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Opens without an id or match. Both stay null unless the intent carries a data URI with an
     * id.
     */
    public static void startAction(Context context) {
        Intent intent = new Intent(context, MatchDetailsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Errors are ignored, so the banner keeps its current state. A response without adverts leaves
     * the previous mAdvert in place.
     */
    public void netAdvertisement() {
        String url = HttpManage.getBaseUrl() + "/V1_5/Zhibo/art";
        HttpManage.request(HttpManage.createApi().getAdvertisement(url), this, false,
                new HttpManage.ResultListener<Advertisement>() {
                    @Override
                    public void success(Advertisement advertisement) {
                        if (advertisement != null && advertisement.advert_info != null && advertisement.advert_info.size() != 0) {
                            mAdvert = advertisement.advert_info.get(0);
                        }
                        mAdvertVideo = advertisement != null ? advertisement.video_adv : null;
                        initAdvertisement2();
                    }

                    @Override
                    public void error(int errorCode, String error) {
                    }
                });
    }

    public void netMatch() {
        mErrorViewUtil.showLoadding();
        // The match id is appended directly to the URL path.
        String url = HttpManage.BASE_URL + "V2_0/Matchlist/zhiboDetail/zhibo_id/" + id;
        HttpManage.request(HttpManage.createApi().getMatchDetails(url), this, false,
                new HttpManage.ResultListener<MatchDetails>() {
                    @Override
                    public void success(MatchDetails matchDetails) {
                        // An empty body takes the error path with code 0, which shows the "no
                        // data" text; any other code shows the network error text.
                        if (matchDetails == null) {
                            error(0, null);
                            return;
                        }
                        mErrorViewUtil.close();
                        if (matchDetails.zhibo_info != null) {
                            matchInfo = matchDetails.zhibo_info;
                            if (matchInfo.table_all != null) {
                                // listTab now points at matchInfo.table_all, so putting the chat
                                // tab in front also changes that list. Page n then loads the
                                // iframe_url of table_all entry n-1.
                                listTab = matchInfo.table_all;
                                listTab.add(0, new MatchInfo.TabData("聊天", null));
                                tabUtil.setTabList(listTab);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // The advert and the header are refreshed even when zhibo_info is missing,
                        // using whatever was known before.
                        initAdvertisement2();
                        initMatchData();
                    }

                    @Override
                    public void error(int errorCode, String error) {
                        mErrorViewUtil.showError(getString(errorCode == 0 ? R.string.no_data : R.string.data_net_error));
                    }
                });
    }

    /**
     * Loads the chat history for a room id. The message list goes out on EventBus under
     * MATCH_HISTORY_CHAT_ACTION, and the room's count goes into the chat tab label.
     */
    public void net_History(String id) {
        HttpManage.request(HttpManage.createApi().history(id), this, false,
                new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject) {
                        if (jsonObject == null) {
                            return;
                        }
                        Gson mGson = new Gson();
                        if (jsonObject.has("history")) {
                            Type collectionType = new TypeToken<ArrayList<ImMessage>>() {
                            }.getType();
                            ArrayList<ImMessage> list = mGson.fromJson(jsonObject.has("history") ? jsonObject.get("history").getAsJsonArray() : null, collectionType);
                            if (list != null) {
                                EventBus.getDefault().post(new EvenbusMessage(MATCH_HISTORY_CHAT_ACTION, list));
                            }
                        }
                        if (jsonObject.has("room")) {
                            Room mRoom = mGson.fromJson(jsonObject.has("room") ? jsonObject.get("room").getAsJsonObject() : null, Room.class);
                            if (mRoom != null && listTab != null && listTab.size() > 0) {
                                // The label is written to listTab so the strip keeps it and to the
                                // current tab view so it changes at once; e.g. a count of 12 gives
                                // "聊天(12)".
                                listTab.get(0).table_name = "聊天(" + mRoom.Count + ")";
                                if (tabUtil.getTabView(0) != null && tabUtil.getTabView(0) instanceof TextView) {
                                    ((TextView) tabUtil.getTabView(0)).setText(listTab.get(0).table_name);
                                }
                            }
                        }
                    }

                    @Override
                    public void error(int errorCode, String error) {

                    }
                });
    }

    //-----------预约--------------
    private void booking() {
        // When the user is not logged in, the box is unticked while disabled so the change
        // listener ignores it, then enabled again.
        if (showLoginDialog()) {
            cbAppointment.setEnabled(false);
            cbAppointment.setChecked(false);
            cbAppointment.setEnabled(true);
            return;
        }
        NotificationUtil.openNotification(this, true);
        // Stays disabled during the request so another toggle cannot send a second one.
        cbAppointment.setEnabled(false);
        String token = SPUserDate.getUserInfo().token;
        HttpManage.request(HttpManage.createApi().bookingLive(token, id), this, false,
                new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject) {
                        cbAppointment.setEnabled(true);
                        showToast("预约成功");
                        // The returned order id is stored in the application under the match id;
                        // cancelBooking reads it back to cancel.
                        String order_id = jsonObject.get("order_id").getAsString();
                        mMainApplication.booking(id, order_id, true);
                    }

                    @Override
                    public void error(int errorCode, String error) {
                        // On failure the tick is reverted while the box is still disabled, so the
                        // reset sends no cancel request.
                        cbAppointment.setChecked(!cbAppointment.isChecked());
                        cbAppointment.setEnabled(true);
                        showToast(error);
                    }
                });
    }

    private void cancelBooking() {
        if (showLoginDialog()) {
            return;
        }
        cbAppointment.setEnabled(false);
        String token = SPUserDate.getUserInfo().token;
        String order_id;
        if (mMainApplication.mapOrder.get(id) == null) {
            return;
        }
        // Order id that booking() stored in the application for this match id.
        order_id = mMainApplication.mapOrder.get(id).id;
        HttpManage.request(HttpManage.createApi().cancelBookingLive(token, order_id), this, false,
                new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject) {
                        cbAppointment.setEnabled(true);
                        showToast("取消预约成功");
                        // Clears the application's booking record for this id.
                        mMainApplication.booking(id, "", false);
                    }

                    @Override
                    public void error(int errorCode, String error) {
                        showToast(error);
                        cbAppointment.setEnabled(true);
                    }
                });
    }


    /**
     * Repeats the score and booking part of initMatchData when a score update is posted, so the
     * header follows live scores.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBus(EvenbusMessage message) {
        if (MainActivity.MATCH_SCORE_ACTION.equals(message.action)) {
            if (matchInfo != null) {
                if (matchInfo.isStart()) {
                    MatchScore mMatchScore = mMainApplication.getMatchScore(matchInfo.score_id);
                    if (mMatchScore == null) {
                        tvScore.setText("VS");
                    } else {
                        tvScore.setText(String.format("%s - %s", mMatchScore.home_score, mMatchScore.visit_score));
                    }
                    cbAppointment.setVisibility(View.GONE);
                } else {
                    tvScore.setText("VS");
                    cbAppointment.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_match_details;
    }

    /**
     * Builds the pages on demand. Position 0 is the chat page and every later position is a web
     * page for the matching listTab entry.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (listFragment == null) {
                listFragment = new ArrayList<Fragment>();
            }
            // Fragments are cached in listFragment at their position and reused. A far tab can be
            // asked for before the pages between, so those indexes stay null until their turn.
            if (listFragment.size() <= position || listFragment.get(position) == null) {
                // The chat page is bound to the match id as its room, gets matchInfo and sends a
                // welcome. Each web page gets its tab's iframe_url as the "url" argument.
                Fragment mFragment;
                if (position == 0) {
                    mFragment = new MatchChatFragment();
                    ((MatchChatFragment) mFragment).setRoomId(id);
                    ((MatchChatFragment) mFragment).setMatchInfo(matchInfo);
                    ((MatchChatFragment) mFragment).setSendWelcome(true);
                } else {
                    mFragment = new WebFragment();
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", listTab.get(position).iframe_url);
                    mFragment.setArguments(mBundle);
                }
                // Pads with nulls so set() can place the page at its index.
                while (listFragment.size() <= position) {
                    listFragment.add(null);
                }
                listFragment.set(position, mFragment);
                return mFragment;
            } else {
                return listFragment.get(position);
            }
        }

        @Override
        public int getCount() {
            // The page count follows listTab, so it changes after netMatch and
            // notifyDataSetChanged.
            if (listTab == null) {
                return 0;
            }
            return listTab.size();
        }

        // Pages are kept alive; nothing is destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public long getItemId(int position) {
            // id is a String, so id + position concatenates rather than adds: id "123" at position
            // 2 gives "1232". The id therefore has to be numeric, and the joined digits must fit
            // in an int for parseInt. A page opened without an id uses the position alone.
            return id == null ? position : Integer.parseInt(id + position);
        }
    }

    /**
     * Updates the chat tab label from IM broadcasts. Only type "3" messages carry the count; every
     * other type is ignored.
     */
    class ImMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ImMessage mMessage = (ImMessage) intent.getSerializableExtra("message");
            if (mMessage != null && mMessage.type.equals("3")) {
                // Uses the same label format as net_History, e.g. a count of 5 gives "聊天(5)",
                // written both to the data and to the visible tab.
                listTab.get(0).table_name = "聊天(" + mMessage.Count + ")";
                if (tabUtil.getTabView(0) != null && tabUtil.getTabView(0) instanceof TextView) {
                    ((TextView) tabUtil.getTabView(0)).setText(listTab.get(0).table_name);
                }
            }
        }
    }
}
