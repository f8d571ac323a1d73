/*
 * Runs the app's main screen, which has five bottom tabs, each backed by a fragment that is reused
 * by tag or created, and only one fragment is visible at a time. Tabs change through taps, the
 * saved tab index on resume, or a broadcast sent by SwitchTab, and every path ends in onMenuClick.
 * On resume the screen syncs the push alias and the reply dot, and then checks for an app update.
 * It refills the application-wide booking and score maps from the server, polling scores every 30
 * seconds, and announces each refill on EventBus. EventBus messages from the video lists switch
 * fullscreen on and off, and the back key leaves fullscreen first; otherwise the app exits only on
 * a second press within two seconds.
 */
package cc.raldebex.raldebex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.base.BaseFragmnet;
import cc.raldebex.raldebex.dialog.UpdateAppDialog;
import cc.raldebex.raldebex.fragment.HomeListFragment;
import cc.raldebex.raldebex.fragment.Tab1Fragment;
import cc.raldebex.raldebex.fragment.TabMatchFragment;
import cc.raldebex.raldebex.fragment.TabMeFragment;
import cc.raldebex.raldebex.fragment.TabVideoFragment;
import cc.raldebex.raldebex.fragment.TabVideotapeFragment;
import cc.raldebex.raldebex.fragment.VideoListFragment;
import cc.raldebex.raldebex.model.BookingMatch;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.model.Version;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.net.NetUtil;
import cc.raldebex.raldebex.net.ResultSubscriber;
import cc.raldebex.raldebex.receiver.JpushReceiver;
import cc.raldebex.raldebex.service.UpdateApkService;
import cc.raldebex.raldebex.util.NotificationUtil;
import cc.raldebex.raldebex.util.VideoPlayUtil;
import cc.raldebex.raldebex.util.sp.SPLable;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import cn.jpush.android.api.JPushInterface;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * EventBus action posted by getBooking once mMainApplication.mapOrder has been refilled. The
     * class-name prefix keeps it distinct from other actions that travel on the same message type.
     */
    public static final String BOOKING_ACTION = MainActivity.class.getName() + ".BOOKING_ACTION";
    /**
     * EventBus action posted by getMatchScore after mMainApplication.mapMatchScore has been
     * rebuilt from the latest score list.
     */
    public static final String MATCH_SCORE_ACTION = MainActivity.class.getName() + ".MATCH_SCORE_ACTION";

    /**
     * Handle of the 30-second score polling. getMatchScoreClock disposes it before starting a new
     * interval, and onDestroy disposes it so ticks stop after the screen is gone.
     */
    Disposable disposableMatchScore;

//    首页频道切换的标识
    String tab1Tag = MainActivity.class.getSimpleName() + ".tabFragment1";
    /**
     * The tags let initDate find fragments that the FragmentManager restored after recreation, so
     * existing ones are reused instead of being added a second time.
     */
    String tab2Tag = MainActivity.class.getSimpleName() + ".tabFragment2";
    String tab3Tag = MainActivity.class.getSimpleName() + ".tabFragment3";
    String tab4Tag = MainActivity.class.getSimpleName() + ".tabFragment4";
    String tab5Tag = MainActivity.class.getSimpleName() + ".tabFragment5";

    //    视频是否全屏,默认不是全屏
    boolean isFullScreen = false;

//    底边导航按钮
    ImageView ivTab1,ivTab2,ivTab3,ivTab4,ivTab5;
//    底边导航文字
    TextView tvTab1,tvTab2,tvTab3,tvTab4,tvTab5;
    /**
     * The fifth tab is a RelativeLayout rather than a LinearLayout, so skipFragment and
     * onMenuClick match it by R.id.rlTab5.
     */
    LinearLayout llTab1,llTab2,llTab3,llTab4;
    RelativeLayout rlTab5;

    /**
     * The five tab fragments follow the order of the tab index used by skipFragment and
     * onMenuClick, where 0 is tabFragment1 and 4 is tabFragment5.
     */
    BaseFragmnet tabFragment1;
    BaseFragmnet tabFragment2;
    BaseFragmnet tabFragment3;
    BaseFragmnet tabFragment4;
    BaseFragmnet tabFragment5;

    //        定位到哪一个页面
    int tab;
    // 广播接收器
    SwitchTabBroadcast mSwitchTabBroadcast;
    /**
     * Shows or hides viewDot when a push comment notice arrives.
     */
    NoticeReceiver mNoticeReceiver;
    //    网络变化广播
    NetBroadcastReceiver mNetBroadcastReceiver;

    /**
     * Set in initDate. onMenuClick begins its transactions from it, so no tab switch can happen
     * before initDate has run.
     */
    FragmentManager mFragmentManager;


    /**
     *
     *
     *
     *
     * TODO bottom layout =============start===================
     * */
    View viewDiving,rlBottomMenu;
    /**
     *
     *
     *
     *
     * TODO bottom layout =============end===================
     * */

    /**
     *
     *
     *
     * TODO APP 更新 =================start=====================
     * */

    //    版本更新
    UpdateAppDialog mUpdateAppDialog;
    /**
     * Version cached after the first successful fetch. Once it is set, updateApk no longer calls
     * the server and decides from this copy alone.
     */
    Version mVersion;


    /**
     *
     *
     *
     * TODO APP 更新 =================end=======================
     * */


//  是不是赞助
    boolean isSponsor = false;

    //   个人中心消息的小红点
    View viewDot;


    /**
     * app退出的提示
     * */
    long lastBackTime = 0;

    /**
     * Supplies the content layout. That layout must contain every tab, menu, dot and
     * fragment-container id looked up in initView and initDate.
     */
    @Override
    protected int getLayoutID() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permission check runs before super.onCreate. Its boolean result is ignored here, and
        // the actual outcome arrives in onRequestPermissionsResult.
        getPermission();
        super.onCreate(savedInstanceState);
        // On Lollipop and later, the layout extends behind a transparent status bar.
        // VideoFullScreen restores this same LAYOUT_FULLSCREEN flag when leaving fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // Registration is needed for the two @Subscribe methods below. The matching unregister is
        // in onDestroy.
        EventBus.getDefault().register(this);

        //   注册选项卡切换的广播
        mSwitchTabBroadcast = new SwitchTabBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SwitchTabAction);
        // All three receivers registered in onCreate are unregistered unconditionally in
        // onDestroy, so each registration here must stay paired with that call.
        registerReceiver(mSwitchTabBroadcast, intentFilter);


        //   注册网络变化的广播
        mNetBroadcastReceiver = new NetBroadcastReceiver();
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetBroadcastReceiver, netFilter);


        //   注册消息通知变化的广播
        mNoticeReceiver = new NoticeReceiver();
        IntentFilter noticeFilter = new IntentFilter();
        noticeFilter.addAction(JpushReceiver.COMMENT_NOTICE_ACTION);
        registerReceiver(mNoticeReceiver, noticeFilter);

        NotificationUtil.openNotification(this,false);
    }

    @Override
    protected void initView() {
        ivTab1 = findViewById(R.id.ivTab1);
        ivTab2 = findViewById(R.id.ivTab2);
        ivTab3 = findViewById(R.id.ivTab3);
        ivTab4 = findViewById(R.id.ivTab4);
        ivTab5 = findViewById(R.id.ivTab5);
        tvTab1 = findViewById(R.id.tvTab1);
        tvTab2 = findViewById(R.id.tvTab2);
        tvTab3 = findViewById(R.id.tvTab3);
        tvTab4 = findViewById(R.id.tvTab4);
        tvTab5 = findViewById(R.id.tvTab5);

        llTab1 = findViewById(R.id.llTab1);
        llTab2 = findViewById(R.id.llTab2);
        llTab3 = findViewById(R.id.llTab3);
        llTab4 = findViewById(R.id.llTab4);
        rlTab5 = findViewById(R.id.rlTab5);

        viewDiving = findViewById(R.id.viewDiving);
        rlBottomMenu = findViewById(R.id.rlBottomMenu);

        viewDot = findViewById(R.id.viewDot);
    }

    @Override
    protected void initDate() {
        // After recreation, the FragmentManager may already hold the tab fragments. Each one is
        // looked up by its tag, and only the missing ones are added to the container, which keeps
        // duplicates out.
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = mFragmentManager.beginTransaction();

        tabFragment1 = (BaseFragmnet) mFragmentManager.findFragmentByTag(tab1Tag);
        tabFragment2 = (BaseFragmnet) mFragmentManager.findFragmentByTag(tab2Tag);
        tabFragment3 = (BaseFragmnet) mFragmentManager.findFragmentByTag(tab3Tag);
        tabFragment4 = (BaseFragmnet) mFragmentManager.findFragmentByTag(tab4Tag);
        tabFragment5 = (BaseFragmnet) mFragmentManager.findFragmentByTag(tab5Tag);

        if(tabFragment1 == null) {
            tabFragment1 = new Tab1Fragment();
            beginTransaction.add(R.id.viewFragmentLayout, tabFragment1, tab1Tag);
        }
        if(tabFragment2 == null) {
            tabFragment2 = new TabMatchFragment();
            beginTransaction.add(R.id.viewFragmentLayout, tabFragment2, tab2Tag);
        }
        if(tabFragment3 == null) {
            tabFragment3 = new TabVideoFragment();
            beginTransaction.add(R.id.viewFragmentLayout, tabFragment3, tab3Tag);
        }
        if(tabFragment4 == null) {
            tabFragment4 = new TabVideotapeFragment();
            beginTransaction.add(R.id.viewFragmentLayout, tabFragment4, tab4Tag);
        }
        if(tabFragment5 == null) {
            tabFragment5 = new TabMeFragment();
            beginTransaction.add(R.id.viewFragmentLayout, tabFragment5, tab5Tag);
        }

        // Everything is hidden and then the first tab is shown as a starting state. onResume then
        // calls skipFragment(tab), which re-selects the stored tab and paints the bottom menu.
        hideFragment(beginTransaction);
        beginTransaction.show(tabFragment1);
        // Allows the commit even after state has been saved, at the price of possibly losing this
        // transaction if the activity is later restored.
        beginTransaction.commitAllowingStateLoss();
    }
    @Override
    protected void onDestroy() {
        // Stops the interval so getMatchScore is not called again once the activity is being
        // destroyed.
        if (disposableMatchScore != null) {
            disposableMatchScore.dispose();
        }
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mSwitchTabBroadcast);
        unregisterReceiver(mNetBroadcastReceiver);
        unregisterReceiver(mNoticeReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViewDate() {
        // Starts the initial loads: the tab labels, the bookings, and the score polling, which
        // fires at once because its initial delay is zero.
        netTab();
        getBooking();
        getMatchScoreClock();
    }

    /**
     *
     *
     * TODO APP 下载功能 =============start====================
     * */

    //2 检测APK更新
    public void updateApk(){
        // With a cached version, the dialog is offered again only when is_force equals "0".
        // Without one, the version is fetched, cached and offered whatever is_force holds. A
        // failed fetch is ignored and leaves mVersion null, so the next onResume tries again.
        if (mVersion != null) {
            if ("0".equals(mVersion.is_force)) {
              showUpdateAppDialog(mVersion);
            }
        } else {
            HttpManage.request(HttpManage.createApi().getVersion(), this, false, new HttpManage.ResultListener<Version>() {
                @Override
                public void success(Version data) {
                    mVersion = data;
                    showUpdateAppDialog(data);
                }

                @Override
                public void error(int state, String error) {
                }
            });
        }
    }
    //3 弹出更新的对话框
    public void showUpdateAppDialog(final Version data) {
//        获取当前app的版本
        PackageManager manager = getPackageManager();
        // Stays 0 if the package lookup fails, so any server number above 0 then counts as newer.
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
             code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Example: a server number of 12 against an installed versionCode of 11 shows the dialog,
        // while 11 against 11 does not. The isShowing check keeps repeated onResume calls from
        // stacking a second dialog.
        if (data.number > code) {
            if ((mUpdateAppDialog == null || !mUpdateAppDialog.isShowing())) {
                UpdateAppDialog.Builder builder = new UpdateAppDialog.Builder(this);
                builder.setVersion(data);
                builder.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download address and file name are handed over through static fields
                        // of the service. They must therefore be set before startService, as this
                        // order does.
                        UpdateApkService.APP_DOWNLOAD_URL = data.address;
                        UpdateApkService.APP_PACKAGE = getPackageName()+".apk";
                        Intent intent = new Intent(MainActivity.this, UpdateApkService.class);
                        startService(intent);
                        showToast("正在下载应用最新安装包");
                    }
                });
                mUpdateAppDialog = builder.create();
                mUpdateAppDialog.show();
            }
        }
    }


    /**
     *
     *
     * TODO APP 下载功能 =============end====================
     * */


    /**
     *
     *
     *
     * TODO android 6.0 后风险权限的获取 ========start=================
     * */

    //  6.0 权限的请求和判断是否获取权限的回调
    public boolean getPermission() {
        // 先判断是否有权限。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断是否有权限
            // Only WRITE_EXTERNAL_STORAGE is checked. When it is missing, all four listed
            // permissions are requested under code 123, and onRequestPermissionsResult matches
            // that code.
            String[] permission = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.SET_DEBUG_APP, android.Manifest.permission.SYSTEM_ALERT_WINDOW};
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//检测权限
                showToast("为了获得更好的使用体验，请您允许应用获取相应权限");
                ActivityCompat.requestPermissions(this, permission, 123);
                return false;
            }
        }
        return true;
    }

    /**
     * 处理回调结果。权限被拒绝时提示
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
//        点击的是拒绝
        if (requestCode == 123 && (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            showToast("您禁止了应用权限,部分功能可能无法正常运行");
        }
    }

    /**
     *
     *
     *
     * TODO android 6.0 后风险权限的获取 ========end=================
     * */



    @Override
    protected void onStart() {
        super.onStart();
        Log.e("MainActivity","onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MainActivity","onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-in user gets the push alias set to their token, and the dot follows is_reply ==
        // 1 from the stored user info. A logged-out user gets the alias cleared with null and the
        // dot hidden.
        if (SPUserDate.isLogin()) {
            JPushInterface.setAlias(this,0, SPUserDate.getUserInfo().token);
            viewDot.setVisibility(SPUserDate.getUserInfo().is_reply == 1?View.VISIBLE:View.GONE);
        }else {
            viewDot.setVisibility(View.GONE);
            JPushInterface.setAlias(this,0,null);
        }

        // Re-applies the current tab index, which SwitchTabBroadcast may have changed. The update
        // check also runs on every resume, whichever tab is shown.
        skipFragment(tab);
        updateApk();
        Log.e("MainActivity","onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("MainActivity","onResume");
    }

    /**
     *
     *
     *
     * TODO 底部导航的处理 fragment=============start=================
     * */
    //    重置fragment
    public void hideFragment(FragmentTransaction fragmentTransaction) {
        // All five fragment fields must be non-null, which holds only after initDate has run.
        fragmentTransaction.hide(tabFragment1);
        fragmentTransaction.hide(tabFragment2);
        fragmentTransaction.hide(tabFragment3);
        fragmentTransaction.hide(tabFragment4);
        fragmentTransaction.hide(tabFragment5);
    }

    //    初始化导航
    public void initBottomMenu() {
        // Resets all five tabs to the unselected look: tabcolor text and the _focus icons.
        // onMenuClick then paints the chosen tab with title_color and the plain icon.
        tvTab1.setTextColor(this.getResources().getColor(R.color.tabcolor));
        tvTab2.setTextColor(this.getResources().getColor(R.color.tabcolor));
        tvTab3.setTextColor(this.getResources().getColor(R.color.tabcolor));
        tvTab4.setTextColor(this.getResources().getColor(R.color.tabcolor));
        tvTab5.setTextColor(this.getResources().getColor(R.color.tabcolor));

        ivTab1.setImageResource(R.mipmap.icon_tab_1_focus);
        ivTab2.setImageResource(R.mipmap.icon_tab_2_focus);
        ivTab3.setImageResource(R.mipmap.icon_tab_3_focus);
        ivTab4.setImageResource(R.mipmap.icon_tab_4_focus);
        ivTab5.setImageResource(R.mipmap.icon_tab_5_focus);
    }

    public void skipFragment(int index) {
        // Maps indexes 0 to 4 onto the tab views and routes them through onMenuClick, so selection
        // has one code path. Any other index does nothing and leaves the current screen as it is.
        switch (index) {
            case 0:
                onMenuClick(findViewById(R.id.llTab1));
                break;
            case 1:
                onMenuClick(findViewById(R.id.llTab2));
                break;
            case 2:
                onMenuClick(findViewById(R.id.llTab3));
                break;
            case 3:
                onMenuClick(findViewById(R.id.llTab4));
                break;
            case 4:
                onMenuClick(findViewById(R.id.rlTab5));
                break;
            default:
                break;
        }
    }

    /**
     * Resets the menu and hides all fragments before picking one. A view whose id matches none of
     * the five tabs therefore leaves every fragment hidden and tab unchanged.
     */
    public void onMenuClick(View view) {
        FragmentTransaction beginTransaction = mFragmentManager.beginTransaction();
        initBottomMenu();
        hideFragment(beginTransaction);
        // Holds the index from before this click. For example, onResume re-selecting tab 1 while
        // tab 1 is already shown gives previousTab equal to tab, so a playing video keeps running.
        int previousTab = tab;
        if (view.getId() == R.id.llTab1) {
            tab = 0;
            tvTab1.setTextColor(getResources().getColor(R.color.title_color));
            ivTab1.setImageResource(R.mipmap.icon_tab_1);
            beginTransaction.show(tabFragment1);
        } else if (view.getId() == R.id.llTab2) {
            tab = 1;
            tvTab2.setTextColor(getResources().getColor(R.color.title_color));
            ivTab2.setImageResource(R.mipmap.icon_tab_2);
            beginTransaction.show(tabFragment2);
        } else if (view.getId() == R.id.llTab3) {
            tab = 2;
            tvTab3.setTextColor(getResources().getColor(R.color.title_color));
            ivTab3.setImageResource(R.mipmap.icon_tab_3);
            beginTransaction.show(tabFragment3);
        } else if (view.getId() == R.id.llTab4) {
            tab = 3;
            tvTab4.setTextColor(getResources().getColor(R.color.title_color));
            ivTab4.setImageResource(R.mipmap.icon_tab_4);
            beginTransaction.show(tabFragment4);
        } else if (view.getId() == R.id.rlTab5) {
            tab = 4;
            tvTab5.setTextColor(getResources().getColor(R.color.title_color));
            ivTab5.setImageResource(R.mipmap.icon_tab_5);
            beginTransaction.show(tabFragment5);
        }

        beginTransaction.commitAllowingStateLoss();

        if (previousTab != tab) {
            // 显示新的选项卡前需要关闭其它视频
            closeVideo();
        }
    }



    /**
     *
     *
     * 更改显示页面的静态方法
     * */
    public static final String SwitchTabAction = "com.wdl.app.activity.MainActivity&SwitchTabBroadcast.Action";

    /**
     * Sends a global broadcast that SwitchTabBroadcast turns into a tab switch. It has an effect
     * only while this activity exists, because the receiver is registered in onCreate and removed
     * in onDestroy.
     */
    public static void SwitchTab(Context context, int tab) {
        Intent intent = new Intent(SwitchTabAction);
        intent.putExtra("tab",tab);
        context.sendBroadcast(intent);
    }
    /**
     * Also carries isSponsor. If the extra is absent, the receiver keeps the isSponsor value it
     * already had.
     */
    public static void SwitchTab(Context context, int tab, boolean isSponsor) {
        Intent intent = new Intent(SwitchTabAction);
        intent.putExtra("tab",tab);
        intent.putExtra("isSponsor",isSponsor);
        context.sendBroadcast(intent);

    }

    // 返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, back exits fullscreen and consumes the key. Otherwise the first press, or
        // any press more than 2000 ms after the last toast, shows a toast and records the time. A
        // press within 2000 ms falls through to super, which finishes the activity. Example: a
        // press at 0 ms toasts, a press at 1500 ms exits, and a press at 2500 ms would toast
        // again.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            if (isFullScreen)//视频全屏回来不关闭页面
            {
                closeVideoFullScreen();
                return true;
            }
            else {
                if ((System.currentTimeMillis() - lastBackTime) > 2000) {
                    showToast("再次点击返回键退出程序");
                    lastBackTime = System.currentTimeMillis();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //    页面切换的广播处理
    class SwitchTabBroadcast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing tab extra defaults to 0, the first tab.
            int newTab = intent.getIntExtra("tab", 0);
            isSponsor = intent.getBooleanExtra("isSponsor",isSponsor);
            tab = newTab;
            skipFragment(tab);
        }
    }

    public void closeVideo(){
        // Posts close requests for both the home list and the video list. The subscribers in those
        // fragments decide what to close.
        EventBus.getDefault().post(new EvenbusMessage(HomeListFragment.VIDEO_CLOSE_VIDEO_ACTION,null));
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.VIDEO_CLOSE_VIDEO_ACTION,null));
    }

    public void closeVideoFullScreen(){
        EventBus.getDefault().post(new EvenbusMessage(HomeListFragment.VIDEO_CLOSE_FULLSCREEN_ACTION,null));
        EventBus.getDefault().post(new EvenbusMessage(VideoListFragment.VIDEO_CLOSE_FULLSCREEN_ACTION,null));
    }

    /**
     *
     *
     * TODO 视频全屏状态的变化的状态
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VideoFullScreen(EvenbusMessage event){
        // For these two actions, event.object must be a Boolean. A null object would throw a
        // NullPointerException while being unboxed.
        if (HomeListFragment.VIDEO_FULLSCREEN_ACTION.equals(event.action) || VideoListFragment.VIDEO_FULLSCREEN_ACTION.equals(event.action)) {
            boolean fullScreen = (Boolean) event.object;
            if (fullScreen) {
                isFullScreen = true;
//                竖屏必须全屏适应 横屏时才查询视频的大小
                if (VideoPlayUtil.hasInstance()) {
                    VideoPlayUtil instance = VideoPlayUtil.getInstance();
                    // Landscape is requested only when the video width is at least its height, so
                    // a taller-than-wide video keeps its orientation but still goes immersive.
                    // With no player instance, landscape is requested anyway.
                    if (instance.mVideoWidth >= instance.mVideoHeight){

                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // 隐藏状态栏和导航栏
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);

                // Hiding the divider and the bottom menu gives the video the full screen height.
                viewDiving.setVisibility(View.GONE);
                rlBottomMenu.setVisibility(View.GONE);
            } else {
                isFullScreen = false;
                // Leaving fullscreen forces portrait and shows the bars again, using the same
                // layout flag that onCreate set on Lollipop and later.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                viewDiving.setVisibility(View.VISIBLE);
                rlBottomMenu.setVisibility(View.VISIBLE);
            }
        }

    }




    /**
     *
     *
     *
     * TODO 网络请求部分  ===================start=======================
     * */

    //   登录后重新获取预约
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginListener(EvenbusMessage message){
        // This subscriber and VideoFullScreen both receive every EvenbusMessage, and each one
        // filters on the action string.
        if (LoginActivity.LOGIN_ACTION.equals(message.action)) {
            getBooking();
        }
    }

    private void getBooking() {
        // Returns early when the user is logged out or the token is null or empty, which leaves
        // any existing mapOrder untouched.
        if (!SPUserDate.isLogin()) return;

        String token = SPUserDate.getUserInfo().token;
        if (token == null || "".equals(token)) return;


        HttpManage.request(HttpManage.createApi().getOrder(token), this, false, new HttpManage.ResultListener<ArrayList<BookingMatch>>() {
            @Override
            public void success(ArrayList<BookingMatch> data) {
                if (mMainApplication.mapOrder == null){
                    mMainApplication.mapOrder = new HashMap<>();
                }

                // Clearing before refilling makes bookings that are absent from the server
                // disappear. Entries are keyed by zhibo_id, so a duplicate id keeps the last
                // booking seen, and each booking is marked isBooking.
                mMainApplication.mapOrder.clear();
                if (data != null) {
                    for (BookingMatch booking : data) {
                        booking.isBooking = true;
                        mMainApplication.mapOrder.put(booking.zhibo_id,booking);
                    }
                }
                // Posted only after the map is complete, so listeners read the full set.
                EventBus.getDefault().post(new EvenbusMessage(BOOKING_ACTION,null));
            }

            @Override
            public void error(int state, String error) {

            }
        });
    }


    /**************************************************
     * TODO 更新 比分数据
     **************************************************/
    public void getMatchScore()
    {
        // Each successful response replaces the whole map, keyed by score id. Errors are ignored,
        // so the map keeps the last good data.
        HttpManage.request(HttpManage.createApi().getMatchScore(HttpManage.BASE_URL + "app/score.json"),this, false, new HttpManage.ResultListener<ArrayList<MatchScore>>() {
            @Override
            public void success(ArrayList<MatchScore> data) {
//                存储比分数据
                if (mMainApplication.mapMatchScore == null) {
                    mMainApplication.mapMatchScore = new HashMap<>();
                }

                mMainApplication.mapMatchScore.clear();
                if (data != null) {
                    for (MatchScore score : data) {
                        mMainApplication.mapMatchScore.put(score.id, score);
                    }
                }

                EventBus.getDefault().post(new EvenbusMessage(MATCH_SCORE_ACTION,null));
            }

            @Override
            public void error(int state, String error) {
            }
        });
    }
    /**
     * Disposing the old subscription first ensures only one interval runs, even if this method is
     * called again.
     */
    public void getMatchScoreClock(){

        if (disposableMatchScore != null) {
            disposableMatchScore.dispose();
        }

        ResultSubscriber<Long> subscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long tick) {
                getMatchScore();
            }
        };
        disposableMatchScore = subscriber;
        // With an initial delay of 0 and a period of 30 seconds, ticks arrive at 0 s, 30 s, 60 s
        // and so on. observeOn delivers each tick on the main thread, where getMatchScore is
        // called.
        Flowable.interval(0,30, TimeUnit.SECONDS)//每隔30秒刷新一次
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }



    /**
     *
     *
     *
     * TODO 网络请求部分  ===================end=======================
     * */

    //    获取tab
    public void netTab() {
        // Type 1 and type 2 each select their own endpoint, and any other value falls back to
        // all_tab.
        int recommendType = SPLable.getRecommendType();
        String url = "";
        if (recommendType == 1) {
            url = HttpManage.BASE_URL + "V2_0/Index/zq_tab";
        } else if (recommendType == 2) {
            url = HttpManage.BASE_URL + "V2_0/Index/lq_tab";
        } else {
            url = HttpManage.BASE_URL + "V2_0/Index/all_tab";
        }
        
        HttpManage.request(HttpManage.createApi().getTab(url), this, false, new HttpManage.ResultListener<List<Label>>() {
            @Override
            public void success(List<Label> data) {
                // Merges the stored list with the server list. Stored labels still on the server
                // are replaced in place by the server's copy, keeping the stored isShowTab. Stored
                // labels missing from the server are dropped, and i-- re-checks the entry that
                // shifted into slot i. Unmatched server labels are put in front. Example: stored
                // [A,B,C] and server [D,A,C] give [A,C] after the loop, then [D,A,C].
                List<Label> listLable = SPLable.getListLable();
//                    是否更新了tab
                if (listLable != null) {
                    HashMap<String, Label> map = new HashMap<>();
                    for (int i = 0; i < listLable.size(); i++) {
                        boolean found = false;
                        for (Label label : data) {
//                        更新显示属性
                            if (label.lxconfig_id.equals(listLable.get(i).lxconfig_id)) {
                                label.isShowTab = listLable.get(i).isShowTab;
                                listLable.remove(i);
                                listLable.add(i, label);
                                map.put(label.lxconfig_id, label);
                                found = true;
                                break;
                            } else {
                                found = false;
                            }
                        }
                        if (!found) {
                            listLable.remove(i);
                            i--;
                        }
                    }
                    for (String id : map.keySet()) {
                        // The removed objects are the same instances taken from data, so each
                        // removal finds its target.
                        data.remove(map.get(id));
                    }
                    listLable.addAll(0, data);
                    data = listLable;
                }
                // The merged list is saved and then posted as a List for its subscribers. On
                // error, an empty list is posted instead, so subscribers still receive an event.
                SPLable.saveListLable(data);
                EventBus.getDefault().post(data);
            }

            @Override
            public void error(int state, String error) {
                EventBus.getDefault().post(new ArrayList<Label>());
            }
        });
    }

    /**
     *
     *
     * TODO 网络变化的广播
     * */
    class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NetBroadcastReceiver", "NetBroadcastReceiver changed");
            // 如果相等的话就说明网络状态发生了变化
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String netWorkState = NetUtil.getNetWorkState(context);
                if (("NETWORK_WIFI".equals(netWorkState)
                        || "NETWORK_MOBILE".equals(netWorkState))) {
                    List<Label> listLable = SPLable.getListLable();
                    if (listLable == null) {
                        netTab();
                    }

                }
            }
        }
    }

    class NoticeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when the user is logged out. A missing is_reply extra counts as 0 and hides
            // the dot.
            if (intent != null && SPUserDate.isLogin()) {
                int is_reply = intent.getIntExtra("is_reply", 0);
                viewDot.setVisibility(is_reply == 1 ? View.VISIBLE :View.GONE);
            }
        }
    }


}
