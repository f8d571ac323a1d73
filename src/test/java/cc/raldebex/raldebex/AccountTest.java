/*
 * Each test launches a screen, types and clicks through helpers inherited from AppTest, and checks
 * the result in three places. These are the toast or dialog shown, the login kept by SPUtils and
 * SPUserDate, and the server's recorded state: users, tokens and SMS codes. Some tests change
 * server state partway through, for example clearing its tokens so a stored session becomes
 * unknown. Steps that finish asynchronously are awaited by toast text, by the activity finishing,
 * or by polling a condition with waitUntil.
 */
package cc.raldebex.raldebex;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.WebTitleActivity;
import cc.raldebex.raldebex.activity.user.ForgetChangePwdActivity;
import cc.raldebex.raldebex.activity.user.ForgetPwdActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.activity.user.RegisterActivity;
import cc.raldebex.raldebex.activity.user.SystemSetupActivity;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: password, SMS and third-party login, register, password reset, logout, the login gate and expiry, the terms and about pages. */
public class AccountTest extends AppTest {

    /**
     * Records the action of every EvenbusMessage posted while it is registered on the default
     * EventBus, so a test can check which broadcast a screen sent.
     */
    public static class Events {
        final List<String> actions = new ArrayList<>();

        @Subscribe
        public void on(EvenbusMessage m) {
            actions.add(m.action);
        }
    }

    /**
     * Requests a code through the screen, then reads the issued code back from the server by phone
     * and purpose, so no code has to be read from the UI. The server stores it under
     * "purpose:phone", for example "login:" + PHONE.
     */
    private static String sms(Activity a, int phoneId, String phone, String purpose) {
        type(a, phoneId, phone);
        click(a, R.id.btnGetCode);
        waitForToast("验证码已发送，请注意查看");
        return server.smsCode(phone, purpose);
    }

    /**
     * Clears the recorded activity starts so that a later next(...) sees only activities opened by
     * the test's own clicks. It then switches to the tab that holds the llFunction rows and the
     * login prompt.
     */
    private MainActivity main() {
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(app()).clearNextStartedActivities();
        click(main, R.id.rlTab5);
        return main;
    }

    /**
     * Clicks every row whose text starts with name; there is no break, so rows sharing a prefix
     * are all clicked.
     */
    private static void clickRow(Activity a, String name) {
        LinearLayout rows = a.findViewById(R.id.llFunction);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).startsWith(name))
                rows.getChildAt(i).performClick();
        idle();
    }

    private static SPUtils sp() {
        return SPUtils.instance();
    }

    /**
     * Checks that the device and the server agree. The stored token must map to this id in the
     * server's token table, and the stored nickname must match the server's user.
     */
    private static void assertLoggedInAs(String id) {
        assertTrue(SPUserDate.isLogin());
        assertEquals(id, sp().getString("userID", null));
        assertEquals(id, server.state.tokens.get(sp().getString("userToken", null)));
        assertEquals(server.state.users.get(id).nickname, sp().getString("userNick", null));
        assertEquals(id, SPUserDate.getUserInfo().user_id);
        assertNotNull(sp().getString("userPhoto", null));
    }

    /**
     * Loads a page directly over HTTP, because the shadowed WebView only records which URL was
     * loaded.
     */
    private static String fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void passwordLoginKeepsTheLoginAndCloses() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.etPhone, PHONE);
        type(login, R.id.etPwd, PASSWORD);
        click(login, R.id.btnLogin);
        awaitFinish(login);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertLoggedInAs("1");
        // A password login stores 0 as the login type.
        assertEquals(0, sp().getInt("userAuth", -1));
        assertTrue(events.actions.contains(LoginActivity.LOGIN_ACTION));
    }

    @Test
    public void loginScreenChecksPhoneAndPassword() {
        LoginActivity login = launch(LoginActivity.class, null);
        View btn = login.findViewById(R.id.btnLogin);
        assertFalse(btn.isEnabled());
        // "1380000000" has ten digits, so the button stays off even with a password filled in.
        type(login, R.id.etPhone, "1380000000");
        type(login, R.id.etPwd, PASSWORD);
        assertFalse(btn.isEnabled());
        type(login, R.id.etPhone, PHONE);
        assertTrue(btn.isEnabled());
        type(login, R.id.etPwd, "");
        assertFalse(btn.isEnabled());
        type(login, R.id.etPwd, "bad-pwd");
        click(login, R.id.btnLogin);
        waitForToast("手机号或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(SPUserDate.isLogin());

        click(login, R.id.rbtnLoginForCode);
        type(login, R.id.etPhone, "1380000000");
        click(login, R.id.btnGetCode);
        // In code mode, a ten-digit phone is rejected on the device, before any request; the
        // server's SMS table stays empty.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state.sms.isEmpty());
    }

    @Test
    public void smsLoginUsesTheIssuedCodeAndTheCountdownSurvivesReopening() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.rbtnLoginForCode);
        String code = sms(login, R.id.etPhone, PHONE, "login");
        type(login, R.id.etPwd, code);
        click(login, R.id.btnLogin);
        awaitFinish(login);
        assertLoggedInAs("1");
        // A code that has been used is marked used on the server.
        assertTrue(server.state.sms.get("login:" + PHONE).used);

        LoginActivity again = launch(LoginActivity.class, null);
        final TextView getCode = again.findViewById(R.id.btnGetCode);
        assertFalse(getCode.isEnabled());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fresh login screen still shows the running countdown. The pattern accepts 0 to
                // 69 seconds, such as "58秒".
                return getCode.getText().toString().matches("[1-6]?[0-9]秒");
            }
        });
    }

    @Test
    public void thirdPartyLoginKeepsTheAuthorisation() {
        int[] icons = {R.id.ivWx, R.id.ivQQ, R.id.ivSina};
        SHARE_MEDIA[] media = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA};
        for (int i = 0; i < icons.length; i++) {
            // Each round starts logged out, so one platform's login cannot carry over into the
            // next round.
            SPUserDate.clearLogin();
            LoginActivity login = launch(LoginActivity.class, null);
            click(login, icons[i]);
            awaitFinish(login);
            String id = sp().getString("userID", null);
            assertLoggedInAs(id);
            State.User u = server.state.users.get(id);
            // Builds the expected id from the platform name; for example, WEIXIN gives
            // "standin-weixin-id".
            String openid = "standin-" + media[i].name().toLowerCase() + "-id";
            assertEquals(openid, i == 0 ? u.wx_openid : i == 1 ? u.qq_openid : u.wb_openid);
            // Third-party logins store the platform's SHARE_MEDIA ordinal as the login type.
            assertEquals(media[i].ordinal(), sp().getInt("userAuth", 0));
            assertTrue(UMShareAPI.get(login).isAuthorize(login, media[i]));
        }
    }

    @Test
    public void registerLogsInAndClosesLogin() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.tvRegister);
        RegisterActivity reg = next(RegisterActivity.class);
        String phone = "13900000009";
        String code = sms(reg, R.id.etPhone, phone, "register");
        type(reg, R.id.etPwd, "secret99");
        type(reg, R.id.etConfirmPwd, "secret99");
        type(reg, R.id.etCode, code);
        click(reg, R.id.btnRegister);
        awaitFinish(reg);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // A successful registration also closes the login screen underneath.
        assertTrue(login.isFinishing());
        State.User u = server.state.byPhone(phone);
        assertEquals("secret99", u.password);
        assertLoggedInAs(u.id);
    }

    @Test
    public void registerChecksPhonePasswordMatchAndCodeInOrder() {
        RegisterActivity reg = launch(RegisterActivity.class, null);
        View btn = reg.findViewById(R.id.btnRegister);
        type(reg, R.id.etPhone, "1390000000");
        type(reg, R.id.etPwd, "12345");
        type(reg, R.id.etConfirmPwd, "1234567");
        type(reg, R.id.etCode, "12345");
        // The button depends only on a six-digit code; the other fields are checked when it is
        // tapped.
        assertFalse(btn.isEnabled());
        type(reg, R.id.etCode, "123456");
        assertTrue(btn.isEnabled());
        // Fixing one field at a time shows the next error in order. First comes the phone (ten
        // digits), then the password length ("12345" has five), then the mismatch of "123456"
        // against "1234567".
        String[][] steps = {{"1390000000", "请输入正确的手机号"}, {"13900000009", "密码为6-14位"}, {"123456", "两次密码不一致"}};
        int[] fields = {R.id.etPhone, R.id.etPhone, R.id.etPwd};
        for (int i = 0; i < steps.length; i++) {
            type(reg, fields[i], steps[i][0]);
            click(reg, R.id.btnRegister);
            assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
        }
        type(reg, R.id.etConfirmPwd, "123456");
        click(reg, R.id.btnRegister);
        // With every local check passing, the request is sent. No code was issued, so the server
        // rejects it and creates no user.
        waitForToast("验证码错误");
        assertFalse(reg.isFinishing());
        assertNull(server.state.byPhone("13900000009"));
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.btnForgetPwd);
        ForgetPwdActivity forget = next(ForgetPwdActivity.class);
        type(forget, R.id.etCode, sms(forget, R.id.etPhone, PHONE, "forget"));
        click(forget, R.id.btnNext);
        // The next screen opens only after the server has accepted the code, so the test polls for
        // a started activity.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        ForgetChangePwdActivity change = next(ForgetChangePwdActivity.class);
        type(change, R.id.etPwd, "newpass1");
        type(change, R.id.etConfirmPwd, "newpass1");
        click(change, R.id.btnChange);
        awaitFinish(change);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Finishing the change screen also closes the screen before it; the login screen stays
        // open and is reused below.
        assertTrue(forget.isFinishing());
        assertEquals("newpass1", server.state.users.get("1").password);

        type(login, R.id.etPhone, PHONE);
        type(login, R.id.etPwd, "newpass1");
        click(login, R.id.btnLogin);
        awaitFinish(login);
        assertLoggedInAs("1");
    }

    @Test
    public void newPasswordMustBe6To14AndMatch() {
        ForgetChangePwdActivity change = launch(ForgetChangePwdActivity.class, null);
        type(change, R.id.etPwd, "12345");
        type(change, R.id.etConfirmPwd, "12345");
        click(change, R.id.btnChange);
        // Length is checked before the match, so a matching five-character pair is still refused.
        assertEquals("密码为6-14位", ShadowToast.getTextOfLatestToast());
        type(change, R.id.etPwd, "123456");
        click(change, R.id.btnChange);
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt reaches the server's stored password.
        assertEquals(PASSWORD, server.state.users.get("1").password);
    }

    @Test
    public void logoutFromSettingsClearsLoginAndRevokesAuthorisation() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.ivWx);
        awaitFinish(login);
        MainActivity main = main();
        // After a WeChat login, the tab shows the WeChat user's nickname.
        assertTrue(texts(main.getWindow().getDecorView()).contains("微信用户"));
        clickRow(main, "系统设置");
        SystemSetupActivity setup = next(SystemSetupActivity.class);
        click(setup, R.id.btnOutLogin);
        assertTrue(texts(dialog()).contains("是否确认退出当前账号？"));
        clickText(dialog(), "确定");
        assertTrue(setup.isFinishing());
        assertFalse(SPUserDate.isLogin());
        assertNull(sp().getString("userToken", null));
        assertEquals(0, sp().getInt("userAuth", 0));
        assertFalse(UMShareAPI.get(main).isAuthorize(main, SHARE_MEDIA.WEIXIN));
        // Leaving the tab and coming back redraws it, so it reflects the logout.
        click(main, R.id.llTab1);
        click(main, R.id.rlTab5);
        assertTrue(texts(main.getWindow().getDecorView()).contains("登录/注册"));
    }

    @Test
    public void gatedActionAsksToLogInFirst() {
        MainActivity main = main();
        // No login happens in this test, so the follow action is blocked behind the login prompt.
        click(main, R.id.llFollow);
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        clickText(dialog(), "确定");
        next(LoginActivity.class);
    }

    @Test
    public void expiredSessionClearsLoginAndOffersToLogInAgain() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.ivQQ);
        awaitFinish(login);
        shadowOf(app()).clearNextStartedActivities();
        // Emptying the server's token table makes the stored QQ token unknown, so the next request
        // meets an expired session.
        server.state.tokens.clear();
        final SystemSetupActivity setup = launch(SystemSetupActivity.class, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The switch turning enabled is taken as the end of the screen's load, after which
                // expiry has been handled.
                return setup.findViewById(R.id.switchAppointment).isEnabled();
            }
        });
        assertFalse(SPUserDate.isLogin());
        // Expiry clears the local login and also revokes the QQ authorisation.
        assertFalse(UMShareAPI.get(setup).isAuthorize(setup, SHARE_MEDIA.QQ));
        assertTrue(texts(dialog()).contains("登录过期，是否重新登录?"));
        clickText(dialog(), "重新登录");
        next(LoginActivity.class);
    }

    @Test
    public void agreementOpensTheTermsPage() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        TextView agreement = login.findViewById(R.id.tvAgreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span covers exactly the bracketed title.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(agreement);
        WebTitleActivity web = next(WebTitleActivity.class);
        assertTrue(texts(web.getWindow().getDecorView()).contains("用户协议"));
        String url = shadowOf((WebView) web.findViewById(R.id.wvData)).getLastLoadedUrl();
        assertEquals(HttpManage.BASE_URL + "terms/", url);
        String page = fetch(url);
        // The terms page itself contains the title and the server's first terms entry.
        assertTrue(page.contains("用户协议") && page.contains(server.state.terms.get(0)));
    }

    @Test
    public void aboutPageAnswersTheAppVersionAndRetriesAfterAnError() throws Exception {
        MainActivity main = main();
        clickRow(main, "关于我们");
        WebTitleActivity web = next(WebTitleActivity.class);
        WebView wv = web.findViewById(R.id.wvData);
        ShadowWebView shadow = shadowOf(wv);
        String url = shadow.getLastLoadedUrl();
        assertEquals(HttpManage.BASE_URL + "app/about/", url);
        // The about page's script calls this bridge method, so the method must exist on the
        // registered object.
        assertTrue(fetch(url).contains("androidJs.getAppVersion()"));
        Object js = shadow.getJavascriptInterface("androidJs");
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        Method m = js.getClass().getMethod("getAppVersion");
        // Lets invoke succeed even when the bridge class isn't public.
        m.setAccessible(true);
        // Without this annotation, the page could not call the method.
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        assertEquals(version, m.invoke(js));
        assertNotNull(version);

        // A load error on the page itself shows the error layout with the network message.
        shadow.getWebViewClient().onReceivedError(wv, webRequest(url, true), refused());
        View error = web.findViewById(R.id.errorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(texts(error).contains("网络异常，请检查您的网络状态"));
        // Reaching 100% progress after an error does not hide the layout.
        shadow.getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.VISIBLE, error.getVisibility());
        shadow.performSuccessfulPageLoadClientCallbacks();
        // Retrying loads the same URL again and hides the layout.
        clickText(error, "重新加载");
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aFailedImageLeavesTheAboutPageShown() {
        MainActivity main = main();
        clickRow(main, "关于我们");
        WebTitleActivity web = next(WebTitleActivity.class);
        WebView wv = web.findViewById(R.id.wvData);
        // An error on a sub-resource under the page URL, such as its logo, does not replace the
        // page with the error layout.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, webRequest(shadowOf(wv).getLastLoadedUrl() + "logo.png", false), refused());
        assertEquals(View.GONE, web.findViewById(R.id.errorLayout).getVisibility());
    }
}
