/*
 * Shows the signed-in user's account links (a masked phone number, a set-or-change password label,
 * and which WeChat, QQ and Sina Weibo accounts are bound) and lets the user bind or unbind them.
 * Tapping a bound platform row opens a confirmation dialog that leads to an unbind request.
 * Tapping an unbound row goes through reLogin, which clears the cached Umeng authorization and
 * then fetches the platform profile with the matching login method, which calls netBind with type
 * 1. netBind sends RSA-encrypted fields through HttpManage. On success it updates the cached
 * UserInfo, saves it as JSON under the "UserInfo" key and redraws the rows with initUserDate.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.ShareUtils;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountSettingActivity extends BaseTitleActivity {

    /**
     * Assigned in initDate; loginQQ, loginWeChat, loginSina and reLogin dereference it, so they
     * rely on initDate having run first.
     */
    UMShareAPI shareApi;

    /**
     * Row views whose ids onClick also compares against, so each row is both a display and a tap
     * target.
     */
    TextView tvPhone;
    TextView tv_wx;
    TextView tv_qq;
    TextView tv_sina;
    TextView tvPwd;

    @Override
    protected void initView() {
        setTitleDate("账号设置");

        tvPhone = findViewById(R.id.tvPhone);
        tv_wx = findViewById(R.id.tv_wx);
        tv_qq = findViewById(R.id.tv_qq);
        tv_sina = findViewById(R.id.tv_sina);
        tvPwd = findViewById(R.id.tvPwd);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_account_settings;
    }

    @Override
    protected void initDate() {
        shareApi = UMShareAPI.get(this);
    }

    @Override
    protected void initViewDate() {
        // When pwd is true the row offers to change the password ("修改密码"); otherwise it offers to
        // set one ("设置密码").
        if (SPUserDate.getUserInfo().pwd) {
            tvPwd.setText("修改密码");
        } else {
            tvPwd.setText("设置密码");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume, so a phone number changed in ChangePhoneActivity or
        // ChangePhoneNewActivity shows once the user comes back.
        initUserDate();
    }

    public void initUserDate() {
        UserInfo mUserinfo = SPUserDate.getUserInfo();
        // With no cached user the rows keep whatever text the layout gave them.
        if (mUserinfo == null)
            return;
        //手机号
        if (mUserinfo.phone != null && mUserinfo.phone.length() > 0) {
            // Keeps the first three and last four of any run of eleven digits and masks the
            // middle, e.g. "13812345678" becomes "138****5678"; a number with fewer than eleven
            // digits is shown unmasked.
            Pattern p = Pattern.compile("(\\d{3})\\d{4}(\\d{4})");
            Matcher m = p.matcher(mUserinfo.phone);
            String result = m.replaceAll("$1****$2");
            tvPhone.setText(result);
        } else {
            tvPhone.setText("未绑定");
        }

        //QQ
        if (mUserinfo.qq_openid == null || "".equals(mUserinfo.qq_openid)) {
            tv_qq.setText("未绑定");
        } else {
            tv_qq.setText(mUserinfo.qq_name == null ? "" : mUserinfo.qq_name);
        }

        //WEIXIN
        if (mUserinfo.wx_openid == null || "".equals(mUserinfo.wx_openid)) {
            tv_wx.setText("未绑定");
        } else {
            tv_wx.setText(mUserinfo.wx_name == null ? "" : mUserinfo.wx_name);
        }

        //SINA
        if (mUserinfo.wb_openid == null || "".equals(mUserinfo.wb_openid)) {
            tv_sina.setText("未绑定");
        } else {
            tv_sina.setText(mUserinfo.wb_name == null ? "" : mUserinfo.wb_name);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Umeng needs activity results passed on so that the authorization started by
        // getPlatformInfo can deliver its listener callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        // Read again on every tap so the bound state reflects the latest save made by netBind.
        UserInfo mUserinfo = SPUserDate.getUserInfo();
        if (v.getId() == R.id.tv_wx) {
            if (mUserinfo.wx_openid != null && !"".equals(mUserinfo.wx_openid)) {
                // Type 2 is the unbind path in netBind, so no nickname is passed; the SHARE_MEDIA
                // ordinal tells netBind which platform code to send.
                showIsBind(2, null, mUserinfo.wx_openid, SHARE_MEDIA.WEIXIN.ordinal());
            } else {
                // No stored openid, so a fresh authorization is started to bind this platform.
                reLogin(SHARE_MEDIA.WEIXIN);
            }
        } else if (v.getId() == R.id.tv_qq) {
            if (mUserinfo.qq_openid != null && !"".equals(mUserinfo.qq_openid)) {
                showIsBind(2, null, mUserinfo.qq_openid, SHARE_MEDIA.QQ.ordinal());
            } else {
                reLogin(SHARE_MEDIA.QQ);
            }
        } else if (v.getId() == R.id.tv_sina) {
            if (mUserinfo.wb_openid != null && !"".equals(mUserinfo.wb_openid)) {
                showIsBind(2, null, mUserinfo.wb_openid, SHARE_MEDIA.SINA.ordinal());
            } else {
                reLogin(SHARE_MEDIA.SINA);
            }
        }else if (v.getId() == R.id.rlForget){
            startActivity(new Intent(this,ChangePwdActivity.class));
        }else if (v.getId() == R.id.tvPhone){

            // An existing phone number leads to the change-number screen; without one,
            // ChangePhoneNewActivity opens with the title "绑定手机号码" (bind phone number).
            if(SPUserDate.getUserInfo().phone!= null && SPUserDate.getUserInfo().phone.length()>0){
                startActivity(new  Intent(this,ChangePhoneActivity.class));
            }else{
                Intent intent=new  Intent(this,ChangePhoneNewActivity.class);
                intent.putExtra("title", "绑定手机号码");
                startActivity(intent);
            }
        }
    }


    /**
     * 确认是否解除绑定
     */
    public void showIsBind(final int type, String name, final String openId, final int auth) {
        // Cancel only closes the dialog. Confirm starts the asynchronous netBind and closes the
        // dialog at once, so the loading dialog from netBind is what stays on screen.
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setMessage("您确定解除绑定吗?");
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        netBind(type, name, openId, auth);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Type 2 unbinds; any other value binds, and the login methods pass 1. auth is a SHARE_MEDIA
     * ordinal, compared the same way both here and in the success callback.
     */
    public void netBind(final int type, final String name, final String openId, final int auth) {
        if (type == 2) {
            showDialog("正在解绑");
        } else {
            showDialog("正在绑定", mLoadDialog);
        }

        String bind_type = "";

        // Maps the ordinal to the server's code: SINA gives "wb", WEIXIN gives "wx", and every
        // other ordinal falls through to "qq". For example, SHARE_MEDIA.QQ.ordinal() reaches the
        // last branch.
        if (auth == SHARE_MEDIA.SINA.ordinal()) {
            bind_type = "wb";
        } else if (auth == SHARE_MEDIA.WEIXIN.ordinal()) {
            bind_type = "wx";
        } else {
            bind_type = "qq";
        }

        String token = SPUserDate.getUserInfo().token;

        // Each field is encrypted on its own with RsaUtil; type is sent as its decimal string,
        // e.g. "2" for unbind.
        HttpManage.request(HttpManage.createApi().bind_acc(RsaUtil.encrypt(type + ""), RsaUtil.encrypt(bind_type),
                RsaUtil.encrypt(token), RsaUtil.encrypt(openId), RsaUtil.encrypt(name)), this, true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject) {
                // Closes the loading dialog before the cached user is edited, whichever path
                // follows.
                cancelDialog();
                UserInfo mUserinfo = SPUserDate.getUserInfo();
                Gson gson = new Gson();
                if (type == 2) {
                    showToast("解绑成功");
                    //解除绑定
                    if (auth == SHARE_MEDIA.SINA.ordinal()) {
                        mUserinfo.wb_openid = null;
                    } else if (auth == SHARE_MEDIA.WEIXIN.ordinal()) {
                        mUserinfo.wx_openid = null;
                    } else {
                        mUserinfo.qq_openid = null;
                    }
                } else {
                    showToast("绑定成功");
                    //绑定
                    if (auth == SHARE_MEDIA.SINA.ordinal()) {
                        mUserinfo.wb_openid = openId;
                        mUserinfo.wb_name = name;
                    } else if (auth == SHARE_MEDIA.WEIXIN.ordinal()) {
                        mUserinfo.wx_openid = openId;
                        mUserinfo.wx_name = name;
                    } else {
                        mUserinfo.qq_openid = openId;
                        mUserinfo.qq_name = name;
                    }
                }
                // Saves the edited user as JSON under "UserInfo" and redraws the rows from the
                // cache.
                SPUtils.instance().put("UserInfo", gson.toJson(mUserinfo)).apply();
                initUserDate();
            }

            @Override
            public void error(int code, String msg) {
                // On failure only the dialog closes; the cached user is left as it was.
                cancelDialog();
            }
        });
    }


    public void loginQQ() {
        // getPlatformInfo authorizes with QQ and returns profile fields in a map. onStart shows
        // the binding dialog, and the other callbacks close it or hand off to netBind or reLogin.
        shareApi.getPlatformInfo(this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在绑定", mLoadDialog);

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map != null) {
                    String openid = "";
                    if (map.containsKey("openid")) {
                        openid = map.get("openid");
                    }

                    // A missing key leaves the empty string rather than null.
                    String unionId = "";
                    if (map.containsKey("unionid")) {
                        unionId = map.get("unionid");
                    }


                    String name = "";
                    if (map.containsKey("name")) {
                        name = map.get("name");
                    }

                    String gender = "";
                    if (map.containsKey("gender")) {
                        gender = map.get("gender");
                    }

                    String iconurl = "";
                    if (map.containsKey("iconUrl")) {
                        iconurl = map.get("iconUrl");
                    }

                    // The union id, not the openid, goes into netBind's openId argument, so
                    // qq_openid ends up holding it.
                    netBind(1, name, unionId, SHARE_MEDIA.QQ.ordinal());
                } else {
                    showToast("拉取QQ信息异常！");
                    if (mLoadDialog != null)
                        mLoadDialog.cancel();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {

                // If the platform still reports an authorization, reLogin deletes it and this
                // method runs again; otherwise the error is shown and the dialog closed.
                boolean isAuthorize = shareApi.isAuthorize(AccountSettingActivity.this, platform);
                if (isAuthorize) {
                    reLogin(platform);
                } else {

                    showToast("拉取QQ信息异常");
                    if (mLoadDialog != null)
                        mLoadDialog.cancel();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消绑定！");
                if (mLoadDialog != null)
                    mLoadDialog.cancel();
            }
        });
    }

    public void loginWeChat() {
        ShareUtils.initWeChatPay(this, "YOUR_WECHAT_APP_ID");
        shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在绑定", mLoadDialog);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {

                if (map != null) {
                    // Here map.get is used directly, so a missing key yields null instead of the
                    // empty-string default used in loginQQ.
                    String openid = map.get("openid");
                    String name = map.get("name");
                    String gender = map.get("gender");
                    String iconurl = map.get("iconurl");
                    String unionid = map.get("unionid");

                    // As with QQ, the union id is what gets stored as wx_openid.
                    netBind(1, name, unionid, SHARE_MEDIA.WEIXIN.ordinal());
                } else {
                    showToast("拉取微信信息异常！");
                    if (mLoadDialog != null)
                        mLoadDialog.cancel();
                }


            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
                // Same recovery as in loginQQ: a still-authorized platform goes through reLogin,
                // otherwise the dialog is dismissed.
                boolean isAuthorize = shareApi.isAuthorize(AccountSettingActivity.this, platform);
                if (isAuthorize) {
                    reLogin(platform);
                } else {
                    showToast("拉取微信信息异常！");
                    if (mLoadDialog != null)
                        mLoadDialog.dismiss();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消绑定");
                if (mLoadDialog != null)
                    mLoadDialog.cancel();
            }
        });
    }

    public void loginSina() {
        shareApi.getPlatformInfo(this, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                showDialog("正在绑定", mLoadDialog);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map != null) {

                    // Sina reports its account id under "uid", which becomes wb_openid.
                    String openid = map.get("uid");
                    String name = map.get("name");
                    String gender = map.get("gender");
                    String iconurl = map.get("iconurl");
                    netBind(1, name, openid, SHARE_MEDIA.SINA.ordinal());
                } else {
                    showToast("拉取微博信息异常！");
                    if (mLoadDialog != null)
                        mLoadDialog.cancel();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {


                // Same recovery as the other platforms: retry through reLogin while authorized,
                // otherwise report and dismiss.
                boolean isAuthorize = shareApi.isAuthorize(AccountSettingActivity.this, platform);
                if (isAuthorize) {
                    reLogin(platform);
                } else {

                    showToast("拉取微博信息异常！");
                    if (mLoadDialog != null)
                        mLoadDialog.dismiss();
                }


            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                showToast("取消绑定");
                if (mLoadDialog != null)
                    mLoadDialog.cancel();
            }
        });
    }


    /**
     * Deletes the stored Umeng authorization for the platform so the next getPlatformInfo asks
     * again, then starts that platform's login.
     */
    public void reLogin(final SHARE_MEDIA platform) {
        // Shows the binding dialog with a null dialog argument before the deletion starts.
        showDialog("正在绑定", null);
        shareApi.deleteOauth(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                // Dispatches on the platform the callback reports; a platform other than these
                // three starts nothing.
                if (share_media == SHARE_MEDIA.QQ) {
                    loginQQ();
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    loginWeChat();
                } else if (share_media == SHARE_MEDIA.SINA) {
                    loginSina();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {

                // A failed deletion still goes on to the login, so binding is tried either way.
                if (platform == SHARE_MEDIA.QQ) {
                    loginQQ();
                } else if (platform == SHARE_MEDIA.WEIXIN) {
                    loginWeChat();
                } else if (platform == SHARE_MEDIA.SINA) {
                    loginSina();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
            }
        });
    }


}
