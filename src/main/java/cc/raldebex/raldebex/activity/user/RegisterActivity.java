/*
 * Registers an account with a phone number, password and SMS code, then stores the returned
 * session and closes the login flow. The get-code button sends an SMS request, records the send
 * time in preferences and starts a 60-second countdown through signTime. On start, initCode reads
 * that time so a countdown still running resumes. A shared text watcher enables the register
 * button once every field is filled and the code has six characters. onClick validates again
 * before net_Register sends each field RSA-encrypted. mResultSubscriber keeps the latest countdown
 * so onDestroy can dispose it.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.LoadDialog;
import cc.raldebex.raldebex.listener.PwdCheckListener;
import cc.raldebex.raldebex.model.EvenbusMessage;
import cc.raldebex.raldebex.model.ResultData;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.net.ResultSubscriber;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class RegisterActivity extends BaseTitleActivity {

    EditText etPhone;
    EditText etPwd;
    EditText etConfirmPwd;
    EditText etCode;

    CheckBox cbPwdSelect;
    CheckBox cbConfirmPwdSelect;

    TextView btnGetCode;
    TextView btnRegister;

    /**
     * Holds only the most recently started countdown; a new signTime call replaces the reference.
     */
    ResultSubscriber<Long> mResultSubscriber = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mResultSubscriber != null) mResultSubscriber.dispose();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.etPhone);
        etPwd = findViewById(R.id.etPwd);
        etConfirmPwd = findViewById(R.id.etConfirmPwd);
        etCode = findViewById(R.id.etCode);
        cbPwdSelect = findViewById(R.id.cbPwdSelect);
        cbConfirmPwdSelect = findViewById(R.id.cbConfirmPwdSelect);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnRegister = findViewById(R.id.btnRegister);
    }

    @Override
    protected void initDate() {
        setTitleDate("注册账号");
    }

    @Override
    protected void initListener() {
        super.initListener();
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves all four fields and, on every edit, rechecks all of them, not
                // just the one that changed.
                if (etCode.getText().length() == 6&&
                        etConfirmPwd.getText().length() > 0 &&
                        etPwd.getText().length() > 0 &&
                        etPhone.getText().length() > 0) btnRegister.setEnabled(true);
                else btnRegister.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        etPhone.addTextChangedListener(textWatcher);
        etPwd.addTextChangedListener(textWatcher);
        etConfirmPwd.addTextChangedListener(textWatcher);
        etCode.addTextChangedListener(textWatcher);
        // Each checkbox is tied to exactly one password field through its own PwdCheckListener.
        cbPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etPwd));
        cbConfirmPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etConfirmPwd));
    }

    @Override
    protected void initViewDate() {
        initCode();
    }

    /**
     * The last send time is kept in preferences, so a countdown resumes after reopening. Example:
     * a code sent 45 s ago gives (60000 + sentTime - now) / 1000 = 15 seconds left.
     */
    public void initCode() {
        long sentTime = SPUtils.instance().getLong("Register_code_time", 0);
        // A missing key reads as 0, so with no earlier send this check fails and the button keeps
        // its layout state.
        if (System.currentTimeMillis() - sentTime < 60 * 1000) {
            btnGetCode.setEnabled(false);
            signTime((60L * 1000 + sentTime - System.currentTimeMillis()) / 1000);
        }
    }

    public void signTime(final long time) {
        mResultSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long tick) {
                // interval emits 0, 1, 2 and so on, starting at once. With time 15 the button
                // shows 15秒 down to 1秒; at tick 15 it is re-enabled and the subscription disposed.
                if (tick >= time) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                }else {
                    btnGetCode.setText((time - tick) + "秒");
                }
            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {

            }
        };
        // Ticks are produced on an io thread but delivered on the main thread, because onNext
        // changes the button.
        Flowable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mResultSubscriber);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnGetCode) {
            String phone = etPhone.getText().toString();
            // Only the length is checked, so any 11 characters pass.
            if (phone.length() != 11) {
                showToast("请输入正确的手机号码");
                return;
            }
            net_getCode(phone);
        } else if (view.getId() == R.id.btnRegister) {
            // Checks run in order: phone length, password length 6-14, matching confirmation, then
            // a 6-character code. The first failure shows its toast and stops.
            if (etPhone.getText().length() != 11) {
                showToast("请输入正确的手机号");
                return;
            } else if (etPwd.getText().length() < 6 || etPwd.getText().length() > 14) {
                showToast("密码为6-14位");
                return;
            } else if (!etPwd.getText().toString().equals(etConfirmPwd.getText().toString())) {
                showToast("两次密码不一致");
                return;
            } else if (etCode.getText().length() != 6) {
                showToast("请输入正确的短信验证码");
                return;
            }
            net_Register(etPhone.getText()
                    .toString(), etPwd.getText()
                    .toString(), etConfirmPwd.getText()
                    .toString(), etCode.getText()
                    .toString());
        } else if (view.getId() == R.id.tvLogin) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    public void net_getCode(String phone) {
        // The button is disabled before the request so it cannot be tapped again while waiting;
        // the error path re-enables it.
        btnGetCode.setEnabled(false);
        mLoadDialog = LoadDialog.showDialog(this, "正在获取验证码", null);
        // Both the purpose string and the phone number are RSA-encrypted before sending.
        Flowable<ResultData<String>> flowable = HttpManage.createApi().sms_send(RsaUtil.encrypt("register"), RsaUtil.encrypt(phone));
        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String object) {
                showToast("验证码已发送，请注意查看");
                btnGetCode.setEnabled(false);
                // Saving the send time lets initCode resume the countdown if the screen is
                // reopened within 60 seconds.
                SPUtils.instance().put("Register_code_time", System.currentTimeMillis()).apply();
                signTime(60);
                mLoadDialog.cancel();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                mLoadDialog.cancel();
                btnGetCode.setEnabled(true);
            }

        });
    }

    public void net_Register(String phone, String pwd, String confirmPwd, String code) {
        showDialog("正在注册");
        Flowable<ResultData<JsonObject>> flowable = HttpManage.createApi()
                .register(RsaUtil.encrypt(phone), RsaUtil.encrypt(pwd),
                        RsaUtil.encrypt(confirmPwd), RsaUtil.encrypt(code));
        HttpManage.request(flowable, this, true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject object) {
                cancelDialog();
                // The response is expected to contain token, photo, nickname and user_id; Gson
                // returns null for a missing key, and getAsString cannot be called on that.
                String token = object.get("token").getAsString();
                String photo = object.get("photo").getAsString();
                String nick = object.get("nickname").getAsString();
                String userId = object.get("user_id").getAsString();
                // The whole response JSON is also stored under UserInfo, next to the individual
                // keys.
                SPUtils.instance()
                        .put("isLogin", true)
                        .put("userToken", token)
                        .put("userNick", nick)
                        .put("userID", userId)
                        .put("userPhoto", photo)
                        .put("UserInfo", object.toString())
                        .apply();
                showToast("注册成功");
                // Subscribers learn of the login through the LOGIN_ACTION event. The login screen
                // is then finished along with this one, so back navigation does not return to it.
                EventBus.getDefault().post(new EvenbusMessage(LoginActivity.LOGIN_ACTION, null));
                mMainApplication.FinishActivity(LoginActivity.class.getName());
                finish();
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                cancelDialog();
            }

        });
    }

}
