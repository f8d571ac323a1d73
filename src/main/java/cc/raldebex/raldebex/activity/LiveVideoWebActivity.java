/*
 * Shows a live match page in a web view, with an optional match chat below it and a fullscreen
 * mode for video. WebViewUtil builds either an x5 WebView or a system android.webkit.WebView, so
 * each action branches on both types. The intent extras supply the url, an optional matchId and
 * MatchInfo, and seed chat messages; a non-empty matchId loads a MatchChatFragment into
 * flChatLayout. Web callbacks move custom video views into flVideo and switch orientation through
 * setFullScreen. For the system WebView, a script from fullScreenByJs hooks the site's fullscreen
 * button to androidJs.fullscreen(). The menu copies, shares or opens in a browser whatever url
 * tvUrl currently shows.
 */
package cc.raldebex.raldebex.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.dialog.MenuDialog;
import cc.raldebex.raldebex.fragment.MatchChatFragment;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.im.ImMessage;
import cc.raldebex.raldebex.util.CacheUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.view.WebViewUtil;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import java.io.Serializable;
import java.util.List;

/**
 * 比赛直播详情页,apk现在以集成腾讯x5内核
 */

public class LiveVideoWebActivity extends BaseActivity {

    RelativeLayout rlTitle;
    ImageView ivBack;
    ImageView ivMoreMenu;
    ImageView ivRefresh;
    TextView tvUrl;
    FrameLayout flWebLayout;
    FrameLayout flVideo;
    FrameLayout flChatLayout;
    ProgressBar viewProgress;

    String matchId;
    MatchInfo matchInfo;

    String url;
    View webView;
    /**
     * strMenu and intMenuIcon are parallel arrays indexed by menu position, and the switch in
     * showMenu relies on the same order (0 copy, 1 share, 2 browser); adding an entry means
     * changing both arrays and the switch.
     */
    String[] strMenu = {"复制链接", "分享链接", "浏览器打开"};
    int[] intMenuIcon = {R.mipmap.icon_copy_url, R.mipmap.icon_share2, R.mipmap.icon_browser};
    /**
     * Seed messages for the chat, handed to the fragment once and then set to null in
     * loadChatFragment.
     */
    List<ImMessage> listMessage;
    /**
     * Toggled by the fullscreen() web callback and read by the handler, so it tracks the current
     * landscape state.
     */
    boolean isWebFullScreen = false;

    /**
     * Fixed tag so loadChatFragment can find a fragment the manager already holds and not add a
     * second one.
     */
    public static final String TAG_FRAGMENT_CHAT = LiveVideoWebActivity.class.getName() + "TAG_FRAGMENT_CHAT";

    /**
     * Without a matchId the chat area stays hidden (see initViewDate).
     */
    public static void startAction(Context context, String url) {
        Intent intent = new Intent(context, LiveVideoWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * @param context
     * @param url
     * @param matchId  直播的对应的比赛Id，传入时显示聊天模块
     * @param matchInfo 直播的对应的比赛
     */
    public static void startAction(Context context, String url, String matchId,MatchInfo matchInfo) {
        Intent intent = new Intent(context,LiveVideoWebActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("matchId",matchId);
        intent.putExtra("matchInfo",matchInfo);
        context.startActivity(intent);
    }

    /**
     * @param context
     * @param url
     * @param matchId  直播的对应的比赛Id
     * @param matchInfo  直播的对应的比赛
     */
    public static void startAction(Context context, String url, String matchId,MatchInfo matchInfo,List<ImMessage> listMessage) {
        Intent intent = new Intent(context,LiveVideoWebActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("matchId",matchId);
        intent.putExtra("matchInfo",matchInfo);
        // When the list is null no extra is put, so initIntent reads null and the chat gets no
        // seed messages.
        if (listMessage!=null)
            intent.putExtra("listMessage", (Serializable) listMessage);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutID() {
        return R.layout.activity_live_video_web;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onDestroy() {

        // Loading about:blank replaces the live page before destroy(), so its playback stops; only
        // the x5 type is handled here.
        if (webView instanceof WebView){
            ((WebView)webView).loadUrl("about:blank");
            ((WebView)webView).destroy();
            ((WebView)webView).removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through web history only while the title bar is visible; when the page is
            // fullscreen or at its first entry, the key goes to the default handling.
            if (webView instanceof WebView || webView instanceof android.webkit.WebView) {
                if (webView instanceof WebView) {
                    if (((WebView) webView).canGoBack() && rlTitle.getVisibility() == View.VISIBLE) {
                        ((WebView) webView).goBack();// 返回前一个页面
                        return true;
                    }
                } else {
                    if (((android.webkit.WebView) webView).canGoBack() && rlTitle.getVisibility() == View.VISIBLE) {
                        ((android.webkit.WebView) webView).goBack();// 返回前一个页面
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initView() {
        rlTitle = findViewById(R.id.rlTitle);
        ivBack = findViewById(R.id.ivBack);
        ivMoreMenu = findViewById(R.id.ivMoreMenu);
        ivRefresh = findViewById(R.id.ivRefresh);
        tvUrl = findViewById(R.id.tvUrl);
        flWebLayout = findViewById(R.id.flWebLayout);
        flVideo = findViewById(R.id.flVideo);
        flChatLayout = findViewById(R.id.flChatLayout);
        viewProgress = findViewById(R.id.viewProgress);
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        url = intent.getStringExtra("url");
        matchId = intent.getStringExtra("matchId");
        matchInfo = (MatchInfo) intent.getSerializableExtra("matchInfo");
        // Unchecked cast; the result is null when the extra was never put.
        listMessage = (List<ImMessage>) intent.getSerializableExtra("listMessage");
    }

    @Override
    protected void initListener() {
        super.initListener();
        ivMoreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView instanceof WebView){
                    ((WebView) webView).reload();
                }else if(webView instanceof android.webkit.WebView){
                    ((android.webkit.WebView) webView).reload();
                }

            }
        });
    }

    @Override
    protected void initViewDate() {
        // createWebView assigns this.webView, so it must run before addView and loadUrl; loadUrl
        // silently does nothing while webView is null.
        createWebView();
        flWebLayout.removeAllViews();
        flWebLayout.addView(webView);
        tvUrl.setText(url);
        loadUrl(url);

        // Null or empty matchId hides the chat; any other value uses it as the chat room id.
        if (matchId==null||"".equals(matchId)){
            flChatLayout.setVisibility(View.GONE);
        }else {
            flChatLayout.setVisibility(View.VISIBLE);
            loadChatFragment(matchId,matchInfo);
        }

    }


    /**
     * Reuses a fragment found by TAG_FRAGMENT_CHAT and adds a new one only when none exists.
     * Setters run before show, and commitAllowingStateLoss commits even after state was saved, at
     * the risk of losing the change on restore.
     */
    public void loadChatFragment(String roomId,MatchInfo matchInfo){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MatchChatFragment chatFragment = (MatchChatFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CHAT);
        if (chatFragment==null){
            chatFragment = new MatchChatFragment();
            transaction.add(R.id.flChatLayout,chatFragment,TAG_FRAGMENT_CHAT);
        }
        chatFragment.setRoomId(roomId);
        chatFragment.setMatchInfo(matchInfo);
        chatFragment.setShowInputLayout(false);
        chatFragment.setListMessage(listMessage);
        // Cleared so a later call does not hand the same seed messages to the fragment again.
        listMessage = null;
        transaction.show(chatFragment);
        transaction.commitAllowingStateLoss();
    }


    public void showMenu() {
        MenuDialog menuDialog = new MenuDialog();
        menuDialog.setMenuDate(new MenuDialog.MenuDate() {
            @Override
            public int getCount() {
                return strMenu.length;
            }

            @Override
            public String getDate(int pos) {
                return strMenu[pos];
            }

            @Override
            public int getIcon(int pos) {
                return intMenuIcon[pos];
            }

            @Override
            public void onClick(int position) {
                // Each action uses tvUrl's text, which onPageStarted updates, so it acts on the
                // last page started rather than the initial url; unknown positions do nothing.
                switch (position) {
                    case 0:
                        copy(tvUrl.getText().toString());
                        break;
                    case 1:
                        share(tvUrl.getText().toString());
                        break;
                    case 2:
                        browser(tvUrl.getText().toString());
                        break;
                }
            }
        });
        menuDialog.show(getFragmentManager(), "", ivMoreMenu);
    }

    /**
     * Created with no looper argument during activity construction, so it handles messages on the
     * main thread. Any non-null message reapplies setFullScreen with the current isWebFullScreen.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg!=null){
                setFullScreen(isWebFullScreen);
            }
        }
    };

    public void copy(String url){
        ClipData mClipData = ClipData.newPlainText("text", url);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        //noinspection ConstantConditions
        clipboard.setPrimaryClip(mClipData);

        showToast("复制成功");
    }


    public void share(String url){

        // Title is "home VS visit" when matchInfo exists, else a fixed sentence; the url is
        // whatever the menu passed from tvUrl.
        String title;
        if (matchInfo!=null)
            title = matchInfo.home_team+"VS"+matchInfo.visit_team;
        else
            title = "我正在乐球吧观看比赛";
        ShareUtils.share(this, "乐球吧-乐享精彩赛事，视频直播、录像集锦、比分直播、聊球玩球。", title, url, R.mipmap.icon_share_logo);

    }


    public void browser(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        // Any failure, such as no app able to view the URI, is caught and ignored with no message
        // to the user.
        try {
            startActivity(intent);
        }catch (Exception e){
        }
    }

    /**
     * Dispatches on the concrete type; a null webView or any other view type loads nothing.
     */
    public void loadUrl(String url) {
        if (webView instanceof WebView) {
            ((WebView) webView).loadUrl(url);
        } else if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadUrl(url);
        }
    }

    /**
     * web 初始化设置
     *
     * @return
     */
    public View createWebView() {

        // Either an x5 or a system WebView may result, and every use below checks both.
        WebViewUtil webViewUtil = new WebViewUtil();
        // clearTbs runs only when the TBS core reports not initialised, before the core state is
        // read again for createView.
        if (!QbSdk.isTbsCoreInited()) {
            CacheUtil.clearTbs(this);
        }
        this.webView = webViewUtil.createView(this, QbSdk.isTbsCoreInited());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Match-parent params make the web view fill flWebLayout.
        this.webView.setLayoutParams(layoutParams);

        webViewUtil.setOnWebListner(new WebViewUtil.OnWebListner() {
            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void onShowCustomView(View view) {//全屏播放

                // The custom video view moves into flVideo while the web view and title bar are
                // hidden. Orientation is set to portrait here; only the system WebView branch then
                // goes landscape through setFullScreen(true), while x5 only hides the status bar.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                flVideo.removeAllViews();
                flVideo.addView(view);
                flVideo.setVisibility(View.VISIBLE);
                LiveVideoWebActivity.this.webView.setVisibility(View.GONE);
                rlTitle.setVisibility(View.GONE);


                if (LiveVideoWebActivity.this.webView instanceof android.webkit.WebView){
                    setFullScreen(true);
                }else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }

            @Override
            public void onHideCustomView() {

                // Reverses onShowCustomView. flVideo is emptied first, then the system or x5 UI
                // flags are restored, then the web view and title bar are shown again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                flVideo.removeAllViews();

                if (LiveVideoWebActivity.this.webView instanceof android.webkit.WebView){
                    setFullScreen(false);
                }else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

                flVideo.setVisibility(View.GONE);
                LiveVideoWebActivity.this.webView.setVisibility(View.VISIBLE);
                rlTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(int progress) {
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.setProgress(progress);

                // Injects on every progress callback up to 80 (e.g. at 10, 45, 80, but not 81) for
                // the system WebView only. It uses the activity's initial url, not the current
                // page, and the script assigns window.onload so it takes effect when the load
                // finishes.
                if (progress<=80&&LiveVideoWebActivity.this.webView instanceof android.webkit.WebView)
                    ((android.webkit.WebView)LiveVideoWebActivity.this.webView).loadUrl(fullScreenByJs(url));

                if (progress >= 100) {
                    viewProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(String url) {

                // Keeps tvUrl in step with navigation, which changes what the menu copies, shares
                // or opens.
                tvUrl.setText(url);
            }

            @Override
            public void onPageFinished(View view,String url) {

                // Type-checks the view parameter rather than the field, and again matches the site
                // from the initial url.
                if (view instanceof android.webkit.WebView)
                    ((android.webkit.WebView)view).loadUrl(fullScreenByJs(LiveVideoWebActivity.this.url));
            }

            @Override
            public void fullscreen() {
                // Flips the flag, posts to the handler and also applies it directly, so
                // setFullScreen runs twice with the same value.
                isWebFullScreen = !isWebFullScreen;
                handler.sendEmptyMessage(1);
                setFullScreen(isWebFullScreen);
            }
        });

        return this.webView;

    }


    /**
     *  横屏
     */
    public void setFullScreen(boolean fullScreen){
        // true means landscape, no title bar and immersive sticky mode hiding the status and
        // navigation bars; false means portrait, title bar shown and a light status bar.
        if (fullScreen){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rlTitle.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rlTitle.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }


    /**
     * 全屏播放
     * 生成页面加载后为全屏按钮绑定点击事件的javascript脚本
     * @param sourceUrl 用于匹配全屏按钮的视频地址
     */
    public String fullScreenByJs(String sourceUrl) {
        // With no known site the result is just "javascript:", an empty script. For a url
        // containing "youku" it sets window.onload so the first element with class x-zoomin calls
        // androidJs.fullscreen() and hides the element with id header when clicked.
        String javaScript = "";
        String fullScreenId = referParser(sourceUrl);
        if (fullScreenId!= null && !"".equals(fullScreenId)) {
            javaScript = "window.onload=function(){" +
                    "document.getElementsByClassName('" + referParser(sourceUrl) + "')[0].onclick=function(){" +
                    "androidJs.fullscreen();"+
                    "document.getElementById('header').style.display='none';"+
                    "}};";
        }

        return "javascript:" + javaScript;
    }

    /**
     * 根据视频网站(乐视、优酷、bilibili、腾讯、pptv)判断全屏按钮的类名。
     * @return referer 。
     */
    public String referParser(String url) {
        // Plain substring checks where the first match wins, in the order letv, youku, bilibili,
        // qq, pptv, so any url containing "qq" anywhere takes that branch. A url matching none
        // returns "", and a null url throws NullPointerException.
        String referer = "";

        if (url.contains("letv")) {// 乐视网.
            referer = "hv_ico_screen";

        } else if (url.contains("youku")) {// 优酷网.
            referer = "x-zoomin";

        } else if (url.contains("bilibili")) {//bili视频
            referer = "icon-widescreen";

        } else if (url.contains("qq")) {//腾讯视频
            referer = "txp_icon_fullscreen";

        }else if (url.contains("pptv")){//pptv
            referer = "fullscreenbtn";
        }
        return referer;
    }


}
