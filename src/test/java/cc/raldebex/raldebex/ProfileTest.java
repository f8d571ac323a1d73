/*
 * Drives the Me tab, the profile editor, account and phone settings, password changes, system
 * settings and feedback, and checks the screen together with server state and the stored user. The
 * helpers wait for async results: awaitText and awaitNext poll a view's text or the activity
 * queue, started pops the next activity start, and pick and row tap list rows matched by text
 * prefix. Camera, gallery and crop steps are answered by answer, which writes the image to the
 * requested output and feeds back RESULT_OK. Several tests set SPUserDate.userInfo to null before
 * reading getUserInfo, so the check reads the user again rather than the object already held.
 */
package cc.raldebex.raldebex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.activity.user.AccountSettingActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneNewActivity;
import cc.raldebex.raldebex.activity.user.ChangePhoneSuccessActivity;
import cc.raldebex.raldebex.activity.user.ChangePwdActivity;
import cc.raldebex.raldebex.activity.user.FeedbackActivity;
import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.activity.user.MyDataActivity;
import cc.raldebex.raldebex.activity.user.SetNickNameActivity;
import cc.raldebex.raldebex.activity.user.SystemSetupActivity;
import cc.raldebex.raldebex.dialog.CityMenuDialog;
import cc.raldebex.raldebex.dialog.DateMenuDialog;
import cc.raldebex.raldebex.dialog.ListDialog;
import cc.raldebex.raldebex.model.City;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.view.wheel.widget.WheelView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab, the profile, account and system settings, and feedback. */
public class ProfileTest extends AppTest {

    /** Each test a fresh install: the app's preferences singleton and the file provider's roots are kept in statics. */
    private static void awaitText(final Activity a, final int id, final String text) {
        // Polls until the view shows exactly this text; text.equals also copes with a null from
        // text().
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(a, id));
            }
        });
    }

    private <T extends Activity> T awaitNext(Class<T> type) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the start, so next(type) below can still take it once a
                // server reply has launched it.
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        return next(type);
    }

    private String started() {
        // Pops the next start and returns its short class name, for example
        // ".activity.user.MyDataActivity", or null when nothing was started.
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private static <T extends Fragment> T shown(FragmentActivity a, Class<T> type) {
        List<Fragment> list = a.getSupportFragmentManager().getFragments();
        // Searches from the end, so the most recently added fragment of the type wins over an
        // older one.
        for (int i = list.size() - 1; i >= 0; i--)
            if (type.isInstance(list.get(i)))
                return type.cast(list.get(i));
        return null;
    }

    /** Taps the row of the open ListDialog that reads item. */
    private static void pick(FragmentActivity a, String item) {
        ListView list = shown(a, ListDialog.class).getView().findViewById(R.id.lvValue);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh and matched on the start of its text, so "女" matches a row
            // whose text begins with it.
            View row = adapter.getView(i, null, list);
            if (texts(row).startsWith(item)) {
                // The position is passed as the id as well, then idle runs the work the click
                // posts.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    private byte[] jpeg(int color) {
        // A solid 40 x 30 image; different colours give different JPEG bytes, so a test can tell
        // which image was uploaded.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the app's last camera, gallery or crop request as the system app would, writing image to its output. */
    private void answer(Activity a, int request, byte[] image, Intent data) throws Exception {
        // Takes the next for-result start and checks that it carries the request code the step
        // expects, for example 168 for the camera and 170 for the crop.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, r.requestCode);
        Uri output = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Camera and crop requests name an output uri that gets the bytes; a gallery request has
        // none, so image may be null, and the picked file comes through data instead.
        if (output != null) {
            OutputStream out = app().getContentResolver().openOutputStream(output);
            out.write(image);
            out.close();
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        idle();
    }

    private Intent picked(byte[] image) throws Exception {
        // nanoTime keeps each picked file's name unique when several images are added in one test.
        File file = new File(app().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();
        return new Intent().setData(Uri.fromFile(file));
    }

    private State.User user() {
        // Looks the user up by the id in the stored user, so it also works after a Weibo login,
        // where the id need not be "1".
        return server.state.users.get(SPUserDate.getUserInfo().user_id);
    }

    private void loginWithWeibo() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.ivSina);
        awaitFinish(login);
        // Clears the starts made during login, so that later started() checks see only what the
        // test itself opened.
        shadowOf(app()).clearNextStartedActivities();
    }

    private View meTab(MainActivity main) {
        // Cleared first, so started() reads only what the tab's clicks start.
        shadowOf(app()).clearNextStartedActivities();
        click(main, R.id.rlTab5);
        return main.getSupportFragmentManager().findFragmentByTag("MainActivity.tabFragment5").getView();
    }

    private static void row(View me, String name) {
        // Function rows are matched by the start of their text and clicked; an unknown name fails
        // the test.
        LinearLayout rows = me.findViewById(R.id.llFunction);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).startsWith(name)) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static String image(View drawee) {
        // The check looks for "uri=<url>," with the comma, so a longer url that starts with the
        // expected one does not match.
        return String.valueOf(((SimpleDraweeView) drawee).getController());
    }

    private void assertGated(Dialog before) {
        // A new dialog must have opened, with the login question, and no activity may have
        // started.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertNull(started());
    }

    @Test
    public void meTabShowsTheServersUserCountersAndReplyDot() {
        login();
        State.User u = server.state.users.get("1");
        u.is_reply = 1;
        // One followed team and two collected articles give the counters 1 and 2 below; the 3
        // comments and 0 bookings come from the existing data.
        u.follows.put("1", new LinkedHashSet<>(Arrays.asList(server.state.teams.keySet().iterator().next())));
        u.follows.put("4", new LinkedHashSet<>(Arrays.asList(server.state.articles.get(0).id, server.state.articles.get(1).id)));
        final View me = meTab(launch(MainActivity.class, null));
        // The dot shows only after the server's user info has loaded, and the counters are read
        // after that.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.findViewById(R.id.viewDot).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(me).startsWith("球迷小王 | ID:1 | 1 | 关注 | 2 | 收藏 | 3 | 评论 | 0 | 预约 | "));
        assertTrue(((CheckBox) me.findViewById(R.id.cbSex)).isChecked());
        assertEquals(1, SPUserDate.getUserInfo().is_reply);
        assertTrue(image(me.findViewById(R.id.ivUserHead)).contains("uri=" + server.baseUrl() + "img/avatar.png,"));
        // A comment-notice broadcast hides the dot at once.
        app().sendBroadcast(new Intent("cc.raldebex.raldebex.receiver.COMMENT_NOTICE_ACTION"));
        idle();
        assertEquals(View.GONE, me.findViewById(R.id.viewDot).getVisibility());
        row(me, "我的资料");
        assertEquals(".activity.user.MyDataActivity", started());
        me.findViewById(R.id.llAppointment).performClick();
        assertEquals(".activity.user.MyAppointmentActivity", started());
    }

    @Test
    public void meTabLoggedOutOffersLoginAndGatesItsRows() {
        View me = meTab(launch(MainActivity.class, null));
        // Logged out, the header asks to log in and the user counters are hidden.
        assertTrue(texts(me).startsWith("登录/注册 | 登录可查看更多功能 | "));
        assertEquals(View.GONE, me.findViewById(R.id.llUserData).getVisibility());
        // Feedback and my comments open without a login, while the views and rows listed below all
        // ask to log in first.
        row(me, "意见反馈");
        assertEquals(".activity.user.FeedbackActivity", started());
        me.findViewById(R.id.llComment).performClick();
        assertEquals(".activity.user.MyCommentActivity", started());
        int[] gated = {R.id.ivMessage, R.id.llFollow, R.id.llCollection, R.id.llAppointment};
        for (int id : gated) {
            Dialog before = ShadowDialog.getLatestDialog();
            me.findViewById(id).performClick();
            idle();
            assertGated(before);
        }
        for (String name : new String[]{"我的资料", "账号设置", "系统设置"}) {
            Dialog before = ShadowDialog.getLatestDialog();
            row(me, name);
            assertGated(before);
        }
        // The dialog left open from the last gated row leads to the login screen.
        clickText(dialog(), "确定");
        assertEquals(".activity.user.LoginActivity", started());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromCameraIsCroppedUploadedAndSaved() throws Exception {
        login();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MyDataActivity data = launch(MyDataActivity.class, null);
        click(data, R.id.rlUserHead);
        pick(data, "拍照");
        // 168 is the camera request; the red photo is only the input to the crop.
        answer(data, 168, jpeg(Color.RED), null);
        byte[] cropped = jpeg(Color.BLUE);
        // 170 is the crop request, and its blue output is the image that must be uploaded.
        answer(data, 170, cropped, null);
        waitForToast("修改成功");
        assertEquals(1, server.state.uploads.size());
        State.Upload up = server.state.uploads.values().iterator().next();
        // Exactly one upload, holding the cropped bytes and not the camera shot.
        assertArrayEquals(cropped, up.bytes);
        // The saved photo url is the server base url plus "upload/" plus the stored name, and the
        // stored user and the head image both use it.
        assertEquals(server.baseUrl() + "upload/" + up.name, user().photo);
        assertEquals(user().photo, SPUserDate.getUserInfo().photo);
        assertTrue(image(data.findViewById(R.id.ivHead)).contains("uri=" + user().photo + ","));
    }

    @Test
    public void avatarNeedsTheCameraPermission() {
        login();
        MyDataActivity data = launch(MyDataActivity.class, null);
        click(data, R.id.rlUserHead);
        pick(data, "拍照");
        // Without the camera permission, a request coded 171 is recorded as a for-result start
        // instead of the camera.
        assertEquals(171, shadowOf(data).getNextStartedActivityForResult().requestCode);
        // -1 is a denied permission; the screen then shows its refusal toast and uploads nothing.
        data.onRequestPermissionsResult(171, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("很抱歉，由于您拒绝了应用获取相机权限，将无法完成后续操作", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state.uploads.isEmpty());
    }

    @Test
    public void nicknameIsSavedFromItsScreen() {
        login();
        MyDataActivity data = launch(MyDataActivity.class, null);
        click(data, R.id.rlUserName);
        SetNickNameActivity nick = next(SetNickNameActivity.class);
        assertEquals("修改昵称", text(nick, R.id.tvTitle));
        // The field starts with the current nickname.
        assertEquals("球迷小王", text(nick, R.id.etNickName));
        type(nick, R.id.etNickName, "新名字ab");
        click(nick, R.id.tvRitht);
        waitForToast("修改成功");
        assertTrue(nick.isFinishing());
        assertEquals("新名字ab", server.state.users.get("1").nickname);
        assertEquals("新名字ab", SPUserDate.getUserInfo().nickname);
    }

    @Test
    public void nicknameKeepsOneToEightLettersOrDigits() {
        login();
        SetNickNameActivity nick = launch(SetNickNameActivity.class, null);
        // Underscore, space and "!" are dropped as typed, while Latin letters, digits and Chinese
        // characters stay: "ab_1 中!" becomes "ab1中".
        type(nick, R.id.etNickName, "ab_1 中!");
        assertEquals("ab1中", text(nick, R.id.etNickName));
        clickText(nick.getWindow().getDecorView(), "清除");
        assertEquals("", text(nick, R.id.etNickName));
        // An empty name and nine letters both fail the one-to-eight rule with the same toast, and
        // neither is sent.
        for (String bad : new String[]{"", "abcdefghi"}) {
            ShadowToast.reset();
            type(nick, R.id.etNickName, bad);
            click(nick, R.id.tvRitht);
            assertEquals("昵称由1-8位字符组成", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(nick.isFinishing());
        assertEquals("球迷小王", server.state.users.get("1").nickname);
    }

    @Test
    public void sexBirthdayAndCityAreSavedFromTheirPickers() throws Exception {
        login();
        final MyDataActivity data = launch(MyDataActivity.class, null);
        click(data, R.id.rlUserSex);
        pick(data, "女");
        awaitText(data, R.id.tvSex, "女");
        // Picking "女" stores sex "2" on the server.
        assertEquals("2", server.state.users.get("1").sex);

        click(data, R.id.rlUserBirthday);
        View wheels = shown(data, DateMenuDialog.class).getView();
        // The year wheel counts from the epoch's year in the default time zone, for example 1990 -
        // 1970 = index 20 in UTC.
        Calendar epoch = Calendar.getInstance();
        epoch.setTimeInMillis(0);
        ((WheelView) wheels.findViewById(R.id.WheelView1)).setCurrentItem(1990 - epoch.get(Calendar.YEAR));
        ((WheelView) wheels.findViewById(R.id.WheelView2)).setCurrentItem(2);
        ((WheelView) wheels.findViewById(R.id.WheelView3)).setCurrentItem(6);
        // Month index 2 and day index 6 give March 7, saved without zero padding as "1990-3-7".
        wheels.findViewById(R.id.btnCityOK).performClick();
        awaitText(data, R.id.tvBirthday, "1990-3-7");
        assertEquals("1990-3-7", server.state.users.get("1").birthday);
        // With the server value cleared, reopening the picker shows it starts from the date on
        // screen, and OK sends that date again.
        server.state.users.get("1").birthday = null;
        click(data, R.id.rlUserBirthday);
        wheels = shown(data, DateMenuDialog.class).getView();
        assertEquals(2, ((WheelView) wheels.findViewById(R.id.WheelView2)).getCurrentItem());
        wheels.findViewById(R.id.btnCityOK).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.state.users.get("1").birthday != null;
            }
        });
        assertEquals("1990-3-7", server.state.users.get("1").birthday);

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Clicks again on each poll until the city picker is shown.
                click(data, R.id.rlUserCity);
                return shown(data, CityMenuDialog.class) != null;
            }
        });
        // The province and city indexes are looked up in the same list the wheels show, rather
        // than being fixed numbers.
        List<City> provinces = City.getCityList(app());
        int p = 0;
        while (!provinces.get(p).Name.equals("广东省"))
            p++;
        int c = 0;
        while (!provinces.get(p).Data.get(c).Name.equals("深圳市"))
            c++;
        wheels = shown(data, CityMenuDialog.class).getView();
        ((WheelView) wheels.findViewById(R.id.WheelView1)).setCurrentItem(p);
        ((WheelView) wheels.findViewById(R.id.WheelView2)).setCurrentItem(c);
        wheels.findViewById(R.id.btnCityOK).performClick();
        awaitText(data, R.id.tvCity, "广东省深圳市");
        assertEquals("广东省", server.state.users.get("1").province);
        assertEquals("深圳市", server.state.users.get("1").city);
    }

    @Test
    public void accountSettingsShowTheMaskedPhoneBindingsAndPasswordMode() {
        login();
        AccountSettingActivity account = launch(AccountSettingActivity.class, null);
        // The middle four digits of the phone are masked.
        assertEquals("138****0001", text(account, R.id.tvPhone));
        // The logged-in user has a password, so the row offers to change it.
        assertEquals("修改密码", text(account, R.id.tvPwd));
        for (int id : new int[]{R.id.tv_qq, R.id.tv_wx, R.id.tv_sina})
            assertEquals("未绑定", text(account, id));
    }

    @Test
    public void thirdPartyAccountsBindAndUnbindAndStayKept() {
        login();
        AccountSettingActivity account = launch(AccountSettingActivity.class, null);
        // Waits for the account data to load before any binding is clicked.
        awaitText(account, R.id.tvPwd, "修改密码");
        click(account, R.id.tv_qq);
        awaitText(account, R.id.tv_qq, "QQ用户");
        click(account, R.id.tv_wx);
        awaitText(account, R.id.tv_wx, "微信用户");
        click(account, R.id.tv_sina);
        awaitText(account, R.id.tv_sina, "微博用户");
        State.User u = server.state.users.get("1");
        // Each click binds its platform and stores an openid and name pair on the server.
        assertEquals(Arrays.asList("standin-qq-id", "QQ用户", "standin-weixin-id", "微信用户", "standin-sina-id", "微博用户"),
                Arrays.asList(u.qq_openid, u.qq_name, u.wx_openid, u.wx_name, u.wb_openid, u.wb_name));
        // Nulling the static makes getUserInfo pass over the object it was holding, so the
        // assertion checks the saved copy.
        SPUserDate.userInfo = null;
        assertEquals("standin-weixin-id", SPUserDate.getUserInfo().wx_openid);

        click(account, R.id.tv_qq);
        // Clicking a bound platform asks before unbinding, and only that platform's binding is
        // removed.
        assertTrue(texts(dialog()).contains("您确定解除绑定吗?"));
        clickText(dialog(), "确定");
        awaitText(account, R.id.tv_qq, "未绑定");
        assertNull(u.qq_openid);
        assertEquals("standin-weixin-id", u.wx_openid);
        SPUserDate.userInfo = null;
        assertNull(SPUserDate.getUserInfo().qq_openid);
    }

    private String code(Activity a, String phone, String purpose) {
        // Requests a code for the phone typed or shown, waits for the sent toast, and returns the
        // code the server issued for that phone and purpose.
        click(a, R.id.btnGetCode);
        waitForToast("验证码已发送，请注意查看");
        return server.smsCode(phone, purpose);
    }

    private void newPhone(ChangePhoneNewActivity screen, String phone) {
        type(screen, R.id.etPhone, phone);
        // New phones use the "up_phone" purpose; the old phone's check uses "forget".
        type(screen, R.id.etCode, code(screen, phone, "up_phone"));
        click(screen, R.id.btnChange);
    }

    @Test
    public void boundPhoneChangesAfterCodesToTheOldAndNewPhones() {
        login();
        AccountSettingActivity account = launch(AccountSettingActivity.class, null);
        click(account, R.id.tvPhone);
        ChangePhoneActivity old = next(ChangePhoneActivity.class);
        assertEquals("138****0001", text(old, R.id.tvPhone));
        type(old, R.id.etCode, code(old, PHONE, "forget"));
        click(old, R.id.btnNext);
        // The next screen opens only after the server has accepted the code, hence the wait.
        ChangePhoneNewActivity fresh = awaitNext(ChangePhoneNewActivity.class);
        assertEquals("更换手机号", text(fresh, R.id.tvTitle));
        newPhone(fresh, "13900000009");
        ChangePhoneSuccessActivity done = awaitNext(ChangePhoneSuccessActivity.class);
        // Reaching the success screen closes both earlier phone screens.
        assertTrue(fresh.isFinishing() && old.isFinishing());
        assertEquals("139****0009", text(done, R.id.tvPhone));
        assertEquals("13900000009", server.state.users.get("1").phone);
        SPUserDate.userInfo = null;
        assertEquals("13900000009", SPUserDate.getUserInfo().phone);
        click(done, R.id.btnSuccess);
        assertTrue(done.isFinishing());
    }

    @Test
    public void phoneChangeChecksCodeAndPhone() {
        login();
        ChangePhoneActivity old = launch(ChangePhoneActivity.class, null);
        // Five digits are refused on the device with a toast and no request, while six wrong
        // digits go to the server and fail there.
        type(old, R.id.etCode, "12345");
        click(old, R.id.btnNext);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(old, R.id.etCode, "000000");
        click(old, R.id.btnNext);
        waitForToast("验证码错误");
        assertNull(started());

        ChangePhoneNewActivity fresh = launch(ChangePhoneNewActivity.class, null);
        // Ten digits fail the local phone check, and PHONE, which is already bound, is refused by
        // the server.
        type(fresh, R.id.etPhone, "1390000000");
        click(fresh, R.id.btnGetCode);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(fresh, R.id.etPhone, PHONE);
        click(fresh, R.id.btnGetCode);
        waitForToast("该手机号已被绑定");
        type(fresh, R.id.etPhone, "13900000009");
        // Dropping the first character makes the code too short, so it is refused before sending,
        // and the phone stays PHONE.
        type(fresh, R.id.etCode, code(fresh, "13900000009", "up_phone").substring(1));
        click(fresh, R.id.btnChange);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, server.state.users.get("1").phone);
    }

    @Test
    public void phoneIsBoundWhenThereIsNone() {
        // The Weibo login gives a user with no phone, so the phone row binds instead of changing.
        loginWithWeibo();
        AccountSettingActivity account = launch(AccountSettingActivity.class, null);
        assertEquals("未绑定", text(account, R.id.tvPhone));
        assertEquals("微博用户", text(account, R.id.tv_sina));
        click(account, R.id.tvPhone);
        ChangePhoneNewActivity bind = next(ChangePhoneNewActivity.class);
        assertEquals("绑定手机号码", text(bind, R.id.tvTitle));
        assertEquals("请输入手机号", ((EditText) bind.findViewById(R.id.etPhone)).getHint().toString());
        newPhone(bind, "13900000008");
        ChangePhoneSuccessActivity done = awaitNext(ChangePhoneSuccessActivity.class);
        assertEquals("139****0008", text(done, R.id.tvPhone));
        assertEquals("13900000008", user().phone);
        // Binding a phone leaves the Weibo binding in place.
        assertEquals("standin-sina-id", user().wb_openid);
    }

    private void password(ChangePwdActivity screen, String old, String pwd, String confirm) {
        type(screen, R.id.etOldPwd, old);
        type(screen, R.id.etPwd, pwd);
        type(screen, R.id.etConfirmPwd, confirm);
        // The button must already be enabled once the fields are filled, including the set mode
        // where the old field is hidden and left empty.
        assertTrue(screen.findViewById(R.id.btnChange).isEnabled());
        click(screen, R.id.btnChange);
    }

    @Test
    public void passwordIsSetThenChanged() {
        loginWithWeibo();
        AccountSettingActivity account = launch(AccountSettingActivity.class, null);
        // With no password, the row offers to set one, and the screen hides the old-password
        // field.
        assertEquals("设置密码", text(account, R.id.tvPwd));
        click(account, R.id.rlForget);
        ChangePwdActivity set = next(ChangePwdActivity.class);
        assertEquals("设置密码", text(set, R.id.tvTitle));
        assertEquals(View.GONE, set.findViewById(R.id.rlOldPwd).getVisibility());
        password(set, "", "first123", "first123");
        waitForToast("修改成功");
        assertTrue(set.isFinishing());
        assertEquals("first123", user().password);
        SPUserDate.userInfo = null;
        // The stored user's pwd flag flips to true, and the row then reads as a change.
        assertTrue(SPUserDate.getUserInfo().pwd);

        account = launch(AccountSettingActivity.class, null);
        assertEquals("修改密码", text(account, R.id.tvPwd));
        click(account, R.id.rlForget);
        ChangePwdActivity change = next(ChangePwdActivity.class);
        assertEquals("修改密码", text(change, R.id.tvTitle));
        // Clears the first success toast so that the next wait needs a new one.
        ShadowToast.reset();
        password(change, "first123", "second12", "second12");
        waitForToast("修改成功");
        assertEquals("second12", user().password);
    }

    @Test
    public void passwordChangeChecksLengthsMatchAndTheOldPassword() {
        login();
        ChangePwdActivity change = launch(ChangePwdActivity.class, null);
        // Each case fails one check: a five-character old password, a five-character new one, a
        // mismatch, then a wrong old password refused by the server; none changes the stored
        // password.
        password(change, "12345", "abcdef", "abcdef");
        assertEquals("请输入正确的原密码", ShadowToast.getTextOfLatestToast());
        password(change, PASSWORD, "abcde", "abcde");
        assertEquals("密码长度必须为6-14位", ShadowToast.getTextOfLatestToast());
        password(change, PASSWORD, "abcdef", "abcdeg");
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        password(change, "654321", "abcdef", "abcdef");
        waitForToast("原密码错误");
        assertFalse(change.isFinishing());
        assertEquals(PASSWORD, server.state.users.get("1").password);
    }

    @Test
    public void systemSettingsClearTheCacheAndSwitchTheBookingPush() throws Exception {
        login();
        File cached = new File(app().getCacheDir(), "cached.bin");
        FileOutputStream out = new FileOutputStream(cached);
        // 4096 bytes make sure the cache size shown is not "0.0KB" before clearing.
        out.write(new byte[4096]);
        out.close();
        final SystemSetupActivity setup = launch(SystemSetupActivity.class, null);
        final Switch push = setup.findViewById(R.id.switchAppointment);
        // The switch stays disabled until the push setting has loaded.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push.isEnabled();
            }
        });
        assertTrue(push.isChecked());
        assertFalse("0.0KB".equals(text(setup, R.id.tvClearCache)));
        click(setup, R.id.rlClearCache);
        // Clearing happens at once: the toast shows, the label reads "0.0KB" and the file is
        // deleted.
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0.0KB", text(setup, R.id.tvClearCache));
        assertFalse(cached.exists());

        push.performClick();
        // The switch is disabled while the change is sent and enabled again when the answer
        // arrives; the server then holds "2" for off.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push.isEnabled();
            }
        });
        assertFalse(push.isChecked());
        assertEquals("2", server.state.users.get("1").push);
    }

    @Test
    public void bookingPushSwitchRevertsWhenTheServerRefuses() {
        login();
        SystemSetupActivity setup = launch(SystemSetupActivity.class, null);
        final Switch push = setup.findViewById(R.id.switchAppointment);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push.isEnabled();
            }
        });
        // With every token gone, the server refuses the change.
        server.state.tokens.clear();
        push.performClick();
        // The click disables the switch at once, before any answer arrives.
        assertFalse(push.isEnabled());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push.isEnabled();
            }
        });
        // After the refusal the switch goes back to on and the server keeps "1".
        assertTrue(push.isChecked());
        assertEquals("1", server.state.users.get("1").push);
    }

    private void addImage(FeedbackActivity screen, String source) {
        GridView grid = screen.findViewById(R.id.gvImage);
        // The grid's last cell is the add button.
        int add = grid.getAdapter().getCount() - 1;
        grid.getAdapter().getView(add, null, grid).findViewById(R.id.ivImage).performClick();
        idle();
        // Idle first, so the source dialog exists before pick looks for it.
        pick(screen, source);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackWithImagesIsUploadedAndSent() throws Exception {
        login();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        FeedbackActivity screen = launch(FeedbackActivity.class, null);
        // rbtn2 is sent as the type "性能".
        click(screen, R.id.rbtn2);
        type(screen, R.id.etFeedback, "比分刷新太慢");
        type(screen, R.id.etPhone, "13911112222");
        addImage(screen, "相册");
        // 169 is the gallery request; the image comes from the picked file's uri.
        answer(screen, 169, null, picked(jpeg(Color.GREEN)));
        addImage(screen, "拍照");
        answer(screen, 168, jpeg(Color.RED), null);
        // Two images plus the add cell.
        assertEquals(3, ((GridView) screen.findViewById(R.id.gvImage)).getAdapter().getCount());
        click(screen, R.id.btnOK);
        waitForToast("提交成功");
        assertTrue(screen.isFinishing());
        assertEquals(1, server.state.feedback.size());
        State.Feedback fb = server.state.feedback.get(0);
        assertEquals("性能", fb.type);
        assertEquals("13911112222", fb.phone);
        assertTrue(fb.content.endsWith("内容:比分刷新太慢"));
        HashSet<String> urls = new HashSet<>();
        for (String name : server.state.uploads.keySet())
            urls.add(server.baseUrl() + "upload/" + name);
        // Each image is uploaded once, and the feedback's comma-separated image field names
        // exactly those urls; order is not checked.
        assertEquals(2, urls.size());
        assertEquals(urls, new HashSet<>(Arrays.asList(fb.image.split(","))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackTakesAtMostEightImagesAndXRemovesOne() throws Exception {
        // No login is needed to add or remove images.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FeedbackActivity screen = launch(FeedbackActivity.class, null);
        GridView grid = screen.findViewById(R.id.gvImage);
        for (int i = 0; i < 8; i++) {
            addImage(screen, "相册");
            answer(screen, 169, null, picked(jpeg(Color.GREEN)));
        }
        // Eight images fill the grid, and the add cell is no longer shown, so cell 7 is an image
        // with its close button.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(7, null, grid).findViewById(R.id.ivClose).getVisibility());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivClose).performClick();
        // Removing one brings the add cell back as the last cell, so the count stays eight and
        // cell 7 has no close button.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getAdapter().getView(7, null, grid).findViewById(R.id.ivClose).getVisibility());
    }

    @Test
    public void feedbackWaitsForTextAndPhoneAndALogin() {
        FeedbackActivity screen = launch(FeedbackActivity.class, null);
        View ok = screen.findViewById(R.id.btnOK);
        assertFalse(ok.isEnabled());
        type(screen, R.id.etFeedback, "建议");
        assertFalse(ok.isEnabled());
        // Any non-empty phone, even "139", is enough to enable the button; clearing the text
        // disables it again.
        type(screen, R.id.etPhone, "139");
        assertTrue(ok.isEnabled());
        type(screen, R.id.etFeedback, "");
        assertFalse(ok.isEnabled());
        type(screen, R.id.etFeedback, "建议");
        click(screen, R.id.btnOK);
        // Logged out, sending asks to log in and nothing reaches the server.
        assertTrue(texts(dialog()).contains("你还没有登录,是否登录?"));
        assertTrue(server.state.feedback.isEmpty());
    }
}
