/*
 * Runs a login screen where the user signs in with a phone number plus either a password or an SMS
 * code, or through QQ, WeChat or Weibo authorization via UMShareAPI. A radio group switches modes:
 * it slides an indicator under the chosen tab and swaps the shared input field's text, hint and
 * keyboard. Phone and social paths both end in net_login, which saves the returned user data to
 * SPUtils, broadcasts LOGIN_ACTION on EventBus and closes the screen. The SMS button's 60-second
 * countdown runs on an RxJava interval. Its start time is persisted, so reopening the screen
 * resumes the remaining wait.
 */
package cc.raldebex.raldebex.activity.user;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.WebTitleActivity;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.dialog.LoadDialog;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.net.ResultSubscriber;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.MyClickSpan;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.JsonObject;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {


    /**
     * btnGetCode is shown only in code mode and btnForgetPwd only in password mode; btnLogin is
     * enabled by the text watcher in initListener.
     */
    TextView btnGetCode, btnForgetPwd, btnLogin;
    TextView tvAgreement;
    EditText etPhone, etPwd;
    RadioGroup rgType;
    ImageView ivLogo;
    View viewType;
    /**
     * Holds the indicator slide that is currently running, so moveViewType can cancel it before
     * starting another.
     */
    ObjectAnimator animViewType;
    UMShareAPI shareApi;
    /**
     * Built from the fully qualified class name, so the action string stays unique among EventBus
     * messages; net_login posts it after a successful login.
     */
    public static final String LOGIN_ACTION = LoginActivity.class.getName() + ".LOGIN_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clears the translucent flag so the status bar colour set below is honoured instead
            // of a system scrim.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(Color.TRANSPARENT);
            // 设置状态栏字体黑色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // LAYOUT_FULLSCREEN lets content draw beneath the status bar; LIGHT_STATUS_BAR,
                // available from API 23, switches status icons to dark for a light background.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        // The window flags are applied before the superclass onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown interval so it no longer posts updates to btnGetCode after the
        // screen is gone.
        if (mResultSubscriber != null) mResultSubscriber.dispose();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        ivLogo = findViewById(R.id.ivLogo);
        rgType = findViewById(R.id.rgType);
        viewType = findViewById(R.id.viewType);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnForgetPwd = findViewById(R.id.btnForgetPwd);
        btnLogin = findViewById(R.id.btnLogin);
        etPwd = findViewById(R.id.etPwd);
        etPhone = findViewById(R.id.etPhone);
        tvAgreement = findViewById(R.id.tvAgreement);

    }

    @Override
    protected void initDate() {
        // Keeps the social SDK handle that loginQQ, loginWeChat, loginSina and reLogin use.
        shareApi = UMShareAPI.get(this);
    }

    @Override
    protected void initListener() {
        super.initListener();
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Animates the indicator to the newly checked tab before the field contents are
                // swapped.
                moveViewType(true);
                if (group.getCheckedRadioButtonId() == R.id.rbtnLoginForPwd) {
                    // One EditText serves both modes, so its text is stashed in the field for the
                    // mode being left and restored from the field for the mode being entered.
                    // Example: typing "abc" in password mode, switching to code and back stores
                    // "abc" in pwd and puts it back.
                    code = etPwd.getText().toString();
                    etPwd.setText(pwd);
                    btnGetCode.setVisibility(View.GONE);
                    btnForgetPwd.setVisibility(View.VISIBLE);
                    etPwd.setHint("密码");
                    // TYPE_CLASS_TEXT with the password variation masks the characters; code mode
                    // below uses a plain numeric keyboard.
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                } else if (group.getCheckedRadioButtonId() == R.id.rbtnLoginForCode) {
                    pwd = etPwd.getText().toString();
                    etPwd.setText(code);
                    btnGetCode.setVisibility(View.VISIBLE);
                    btnForgetPwd.setVisibility(View.GONE);
                    etPwd.setHint("验证码");
                    etPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });
        // Shared by both input fields, so a change to either one re-checks the login button. It
        // also fires when the mode switch calls setText.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login needs a non-empty password or code and a phone of exactly 11 characters;
                // the digits themselves are not checked here.
                btnLogin.setEnabled(etPwd.getText().length() > 0 && etPhone.getText().length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etPhone.addTextChangedListener(watcher);
        etPwd.addTextChangedListener(watcher);
    }

    @Override
    protected void initViewDate() {

        SpannableString spannableString = new SpannableString(tvAgreement.getText());
        // Only characters from index 10 to the end of the agreement text become clickable, so that
        // text must be at least 10 characters long or setSpan rejects the range.
        spannableString.setSpan(new MyClickSpan(this){
            @Override
            public void onClick(View widget) {
                WebTitleActivity.startAction(LoginActivity.this,HttpManage.BASE_URL + "terms/", "用户协议");
            }
        },10,tvAgreement.getText().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the span would not receive clicks; the transparent highlight
        // hides the press tint on the link.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
        tvAgreement.setText(spannableString);
        initCode();
    }

    /**
     * Resumes a countdown left over from an earlier visit. Example: a code sent 45,000 ms ago
     * gives 45,000 < 60,000, so signTime((t + 60,000 − now) / 1000) = 15. Integer division drops
     * the fraction, so 14.6 s left shows 14.
     */
    public void initCode(){
        // Reads the timestamp that net_getCode saves; the default 0 makes the difference huge, so
        // no countdown starts.
        long time = SPUtils.instance().getLong("Login_code_time",0L);
        if(System.currentTimeMillis() - time < 60 * 1000){
            btnGetCode.setEnabled(false);
            signTime((time + 60 * 1000 - System.currentTimeMillis()) / 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result back to the social SDK, which needs it to finish an authorization that
        // returned from another app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drafts for the inactive mode, swapped in and out by the radio group listener; both stay null
     * until the first switch.
     */
    String pwd, code;

    @Override
    public void initViewSC() {
        super.initViewSC();
        // 布局适配
        boolean isFull = DensityUtil.isFullScreen(this);
        int logoTop, viewTop;
        // Screen classes are tested in order, so a full-screen device gets the full-screen margins
        // even if it is also 1080P or 2K. A zero value means the layout's own margin is left
        // untouched.
        if (isFull) {//全面屏
            logoTop = 120;
            viewTop = 80;
        } else if (DensityUtil.is1080P(this)) {//1080P
            logoTop = 80;
            viewTop = 40;
        } else if(DensityUtil.is2k(this)){//2k
            logoTop = 100;
            viewTop = 60;
        }else{
            logoTop = 0;
            viewTop = 0;
        }

        if (logoTop != 0) {
            // The cast assumes ivLogo and rgType sit directly inside LinearLayouts; any other
            // parent type would throw ClassCastException.
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) ivLogo.getLayoutParams();
            layoutParam.setMargins(0, DensityUtil.dip2px(this, logoTop), 0, 0);
            ivLogo.setLayoutParams(layoutParam);
        }
        if (viewTop != 0) {
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) rgType.getLayoutParams();
            layoutParam.setMargins(0, DensityUtil.dip2px(this, viewTop), 0, 0);
            rgType.setLayoutParams(layoutParam);
        }
        // Places the indicator without animation so it starts under the checked tab.
        moveViewType(false);

    }

    /**
     * Centres viewType under the checked half of rgType. Example: rgType 600 px wide and viewType
     * 100 px give a half of 300 and center (300 − 100) / 2 = 100 for password mode; code mode adds
     * 300 for 400. If the views have not been measured yet, both widths are 0 and the indicator
     * goes to 0.
     */
    public void moveViewType(boolean animate) {
        int width = rgType.getWidth() / 2;
        int center = (width - viewType.getWidth()) / 2;
        if (rgType.getCheckedRadioButtonId() != R.id.rbtnLoginForPwd) {
            center += width;
        }
        // Cancelling first stops two animators from fighting over the x property when tabs are
        // switched quickly.
        if (animViewType != null) {
            animViewType.cancel();
            animViewType = null;
        }
        if (animate) {
            // Animates from the current x rather than a fixed start, so an interrupted slide
            // continues smoothly over 200 ms.
            animViewType = ObjectAnimator.ofFloat(viewType, "x", viewType.getX(), center);
            animViewType.setDuration(200);
            animViewType.start();
        } else viewType.setX(center);
    }

    /**
     * Dispatches clicks by view id. All three social icons go through reLogin, which clears any
     * saved authorization before fetching platform info again.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btnGetCode) {
            String phone = etPhone.getText().toString();
            // Only the length is checked here, the same 11-character rule the login button uses.
            if (phone.length() != 11) {
                showToast("请输入正确的手机号码");
                return;
            }
            net_getCode(phone);
        } else if (view.getId() == R.id.btnForgetPwd) {
            startActivity(new Intent(this, ForgetPwdActivity.class));
        } else if (view.getId() == R.id.tvRegister) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (view.getId() == R.id.ivBack) {
            finish();
        } else if (view.getId() == R.id.ivWx) {
            reLogin(SHARE_MEDIA.WEIXIN);
        } else if (view.getId() == R.id.ivQQ) {
            reLogin(SHARE_MEDIA.QQ);
        } else if (view.getId() == R.id.ivSina) {
            reLogin(SHARE_MEDIA.SINA);
        } else if (view.getId() == R.id.btnLogin) {
            String phone = etPhone.getText().toString();
            String type;
            String password = "", smsCode;
            // The field belonging to the unused mode is sent as an empty string. The invitee
            // argument is always empty on this path.
            if (rgType.getCheckedRadioButtonId() == R.id.rbtnLoginForPwd) {
                type = "pwd";
                password = etPwd.getText().toString();
                smsCode = "";
            } else {
                type = "sms";
                smsCode = etPwd.getText().toString();
            }
            netPhoneLogin(type,phone,password,smsCode,"");
        }
    }

    /**
     * 验证码倒计时
     * @param time 等待时间
     */
    public void signTime(long time) {

        // Stored in the field so onDestroy can dispose it. onError and onComplete are empty, so an
        // interval failure just stops the countdown silently.
        mResultSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long value) {
                // value counts ticks from 0. Example: with time 60 the first tick shows "60秒",
                // tick 59 shows "1秒", and at tick 60 the button is re-enabled and the subscription
                // disposed.
                if (value >= time) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                } else {
                    btnGetCode.setText(time - value + "秒");
                }
            }
            @Override
            public void onError(Throwable t) {
            }
            @Override
            public void onComplete() {
            }
        };
        /*
         * 开始轮询
         */
        Flowable.interval(0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(mResultSubscriber);

    }

    ResultSubscriber<Long> mResultSubscriber = null;

    /**
     * 获取验证码
     *
     * @param phone 手机号码
     */
    public void net_getCode(String phone) {
        // Disabled before the request to block repeated taps. Only the error callback re-enables
        // it; on success the countdown does.
        btnGetCode.setEnabled(false);
        mLoadDialog = LoadDialog.showDialog(LoginActivity.this, "正在获取验证码", null);
        // Both the scene name and the phone number are RSA-encrypted before being sent.
        Flowable<ResultData<String>> flowable = HttpManage.createApi().sms_send(RsaUtil.encrypt("login"), RsaUtil.encrypt(phone));
        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("验证码已发送，请注意查看");
                btnGetCode.setEnabled(false);
                // Persists the send time for initCode. Its 60 * 1000 window matches the
                // signTime(60) call below.
                SPUtils.instance().put("Login_code_time",System.currentTimeMillis()).apply();
                signTime(60);
                mLoadDialog.cancel();
            }

            @Override
            public void error(int code, String message) {
                mLoadDialog.cancel();
                btnGetCode.setEnabled(true);
            }
        });
    }

    /**
     * @param type     类型 pwd— 密码登录 sms— 验证码登录
     * @param phone    手机
     * @param password 密码
     * @param sms      验证码
     */
    public void netPhoneLogin(String type, String phone,String password,String sms,String invitee) {

        // Every field is encrypted, including empty ones, and the request shares net_login with
        // the social path. Auth type 0 marks a phone login.
        mLoadDialog = LoadDialog.showDialog(LoginActivity.this, "正在登录");
        Flowable<ResultData<JsonObject>> flowable = HttpManage.createApi().user_login(RsaUtil.encrypt(type),RsaUtil.encrypt(phone),
                RsaUtil.encrypt(password), RsaUtil.encrypt(sms), RsaUtil.encrypt(invitee));
        net_login(flowable,0);

    }

    /**
     * @param name  昵称
     * @param openid 标识
     * @param photo 头像
     * @param type  登录类型
     */
    public void thirdLogin(String name, String openid, String photo, int type) {

        mLoadDialog = LoadDialog.showDialog(LoginActivity.this, "正在登录", mLoadDialog);
        String user_type;
        // The platform is passed as a SHARE_MEDIA ordinal. SINA maps to "wb", WEIXIN to "wx", and
        // every other value falls through to "qq".
        if (type == SHARE_MEDIA.SINA.ordinal()) {
            user_type = "wb";
        } else if (type == SHARE_MEDIA.WEIXIN.ordinal()) {
            user_type = "wx";
        } else {
            user_type = "qq";
        }
        // The openid argument carries the unionid for QQ and WeChat and the uid for Weibo, as
        // passed by the login callbacks.
        Flowable<ResultData<JsonObject>> flowable = HttpManage.createApi().user_thirdLogin(RsaUtil.encrypt(user_type), RsaUtil.encrypt(openid),
                RsaUtil.encrypt(name), RsaUtil.encrypt(photo));
        // The ordinal is forwarded as type, so net_login stores it as userAuth.
        net_login(flowable, type);
    }

    /**
     * 登录的请求
     */
    public void net_login(Flowable<ResultData<JsonObject>> flowable, int type) {

        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject data) {
                mLoadDialog.cancel();
                // The response object is expected to hold token, photo, nickname and user_id.
                String token = data.get("token").getAsString();
                String photo = data.get("photo").getAsString();
                String nick = data.get("nickname").getAsString();
                String user_id = data.get("user_id").getAsString();

                // All user fields, including the raw response JSON, are written in one chain and
                // committed together by apply.
                SPUtils.instance()
                        .put("isLogin", true)
                        .put("userToken", token)
                        .put("userNick", nick)
                        .put("userID", user_id)
                        .put("userPhoto", photo)
                        .put("userAuth", type)
                        .put("UserInfo", data.toString())
                        .apply();
                showToast("登录成功");
                // Other subscribers learn about the login through this event before the screen
                // finishes.
                EventBus.getDefault().post(new EvenbusMessage(LOGIN_ACTION, null));
                LoginActivity.this.finish();
            }

            @Override
            public void error(int code, String message) {
                // Only the dialog is closed here; HttpManage.request is given true, and whatever
                // that flag controls is not set here.
                mLoadDialog.cancel();
            }
        });
    }

    /**
     * 友盟第三方登录
     */
    public void loginQQ() {
        // Called from reLogin once the old authorization is deleted; the callbacks below either
        // hand off to thirdLogin or close the dialog.
        shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在登录", mLoadDialog);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map != null) {
                    // Keys that are missing fall back to empty strings. The unionid, not the
                    // openid, becomes the account id sent to thirdLogin.
                    String openid = map.containsKey("openid") ? map.get("openid") : "";
                    String unionId = map.containsKey("unionid") ? map.get("unionid") : "";
                    String name = map.containsKey("name") ? map.get("name") : "";
                    String gender = map.containsKey("gender") ? map.get("gender") : "";
                    String iconUrl = map.containsKey("iconUrl") ? map.get("iconUrl") : "";
                    thirdLogin(name, unionId, iconUrl, SHARE_MEDIA.QQ.ordinal());
                } else {
                    showToast("拉取QQ信息异常！");
                    if (mLoadDialog != null) {
                        mLoadDialog.cancel();
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // If the platform still reports an authorization, reLogin deletes it and starts
                // this flow again; otherwise the error ends the attempt.
                if (shareApi.isAuthorize(LoginActivity.this, share_media)) {
                    reLogin(share_media);
                } else {
                    showToast("拉取QQ信息异常");
                    if (mLoadDialog != null) {
                        mLoadDialog.cancel();
                    }
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消登录！");
                if (mLoadDialog != null) {
                    mLoadDialog.cancel();
                }
            }
        });
    }

    public void loginWeChat() {
        ShareUtils.initWeChatPay(this, "YOUR_WX_APP_ID");
        shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在登录", mLoadDialog);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map != null) {
                    // Unlike the QQ path, keys are read without defaults, so a missing key arrives
                    // as null. The avatar key here is lowercase "iconurl".
                    String openid = map.get("openid");
                    String name = map.get("name");
                    String gender = map.get("gender");
                    String iconUrl = map.get("iconurl");
                    String unionId = map.get("unionid");
                    thirdLogin(name, unionId, iconUrl, SHARE_MEDIA.WEIXIN.ordinal());
                } else {
                    showToast("拉取微信信息异常！");
                    if (mLoadDialog != null) {
                        mLoadDialog.cancel();
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // The same retry rule as the QQ flow applies, but this failure path closes the
                // dialog with dismiss instead of cancel.
                if (shareApi.isAuthorize(LoginActivity.this, share_media)) {
                    reLogin(share_media);
                } else {
                    showToast("拉取微信信息异常！");
                    if (mLoadDialog != null) {
                        mLoadDialog.dismiss();
                    }
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消登录");
                if (mLoadDialog != null) {
                    mLoadDialog.cancel();
                }
            }
        });
    }

    public void loginSina() {
        shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在登录", mLoadDialog);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map != null) {
                    // Weibo identifies the user by uid, which is passed as the account id.
                    String uid = map.get("uid");
                    String name = map.get("name");
                    String gender = map.get("gender");
                    String iconUrl = map.get("iconurl");
                    thirdLogin(name, uid, iconUrl, SHARE_MEDIA.SINA.ordinal());
                } else {
                    showToast("拉取微博信息异常！");
                    if (mLoadDialog != null) {
                        mLoadDialog.cancel();
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // The same retry rule as the other platforms applies: a remaining authorization
                // triggers reLogin, otherwise the dialog is dismissed.
                if (shareApi.isAuthorize(LoginActivity.this, share_media)) {
                    reLogin(share_media);
                } else {
                    showToast("拉取微博信息异常！");
                    if (mLoadDialog != null) {
                        mLoadDialog.dismiss();
                    }
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消登录");
                if (mLoadDialog != null) {
                    mLoadDialog.cancel();
                }
            }
        });
    }

    public void reLogin(SHARE_MEDIA share_media) {
        // Shows the loading dialog that the later login callbacks close or reuse.
        showDialog("正在登录", null);
        shareApi.deleteOauth(LoginActivity.this, share_media, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }
            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {

                // Once deletion completes, only QQ, WEIXIN and SINA start a fresh login; any other
                // platform does nothing further, and the dialog stays open.
                if( share_media == SHARE_MEDIA.QQ){
                    loginQQ();
                }else if(share_media == SHARE_MEDIA.WEIXIN){
                    loginWeChat();
                }else if(share_media == SHARE_MEDIA.SINA){
                    loginSina();
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // A failed or cancelled deletion closes the dialog and stops without attempting a
                // login.
                cancelDialog();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                cancelDialog();
            }
        });
    }

}
