/*
 * Lets the user enter a new phone number, request an SMS code for it, and submit the number, the
 * code and the stored token to change the account's phone. The time the last code was sent is
 * saved in SPUtils under "Change_new_phone_pwd_code_time", so initCode can resume the 60-second
 * resend countdown if the screen is reopened within a minute. signTime drives that countdown with
 * a once-per-second Flowable delivered on the main thread. A successful change writes the new
 * phone into the stored UserInfo, finishes ChangePhoneActivity and this screen, and opens
 * ChangePhoneSuccessActivity.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.LoadDialog;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.net.ResultSubscriber;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

//输入手机号界面
public class ChangePhoneNewActivity extends BaseTitleActivity {

    EditText etPhone, etCode;
    TextView btnGetCode, btnChange;
    //验证码倒计时
    ResultSubscriber<Long> mResultSubscriber = null;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_change_new_phone;
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnChange= findViewById(R.id.btnChange);
    }


    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        String title =null;
        if (intent != null) {
            title=intent.getStringExtra("title");
            setTitleDate(title);
        }

        // A null title, or the one fixed title compared here, falls to the default title; any
        // other title is shown and the phone hint changes.
        if (title != null && title.length()>=0 && !"乐球吧".equals(title)) {
            setTitleDate(title);
            etPhone.setHint("请输入手机号");
        } else {
           setTitleDate("更换手机号");
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher is shared by both fields, so it checks both fields rather than just
                // the edited text: btnChange is enabled only while neither field is empty.
                if (etPhone.getText().length() > 0 && etCode.getText().length() > 0) {
                    btnChange.setEnabled(true);
                } else {
                    btnChange.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        etPhone.addTextChangedListener(textWatcher);
        etCode.addTextChangedListener(textWatcher);

    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {
        initCode();
    }

    public void initCode() {
        // A missing key defaults to 0, which makes the elapsed time far above 60 s, so a first
        // visit starts no countdown.
        long time = SPUtils.instance()
                .getLong("Change_new_phone_pwd_code_time", 0);
        if (System.currentTimeMillis() - time < 60 * 1000) {
            btnGetCode.setEnabled(false);
            // Seconds left, truncated. For example, a code sent 10,500 ms ago gives (60000 -
            // 10500) / 1000 = 49.
            long last = (60*1000 +time -System.currentTimeMillis() ) / 1000;
            signTime(last);
        }
    }

    public void signTime(final long time) {
        mResultSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long tick) {
                // interval emits 0, 1, 2, … and the first value comes at once. With time = 60 the
                // label shows "60秒" down to "1秒", then at tick 60 the resend label returns, the
                // button is re-enabled and the subscriber disposes itself.
                if (tick >= time) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                } else {
                    btnGetCode.setText((time - tick) + "秒");
                }
            }
        };
        Flowable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mResultSubscriber);
    }

    public void onClick(View view) {
        String phone = etPhone.getText().toString();
        if (view.getId() == R.id.btnGetCode) {
            // Only the length is checked: exactly 11 characters.
            if (etPhone.getText().length() != 11) {
                showToast("请输入正确的手机号码");
            } else {
                net_getCode(etPhone.getText().toString());
            }
        } else if (view.getId() == R.id.btnChange) {
            if(etCode.getText().length()!=6){
                showToast("请输入正确的验证码");
                return;
            }

            if (etCode.getText().length() != 6) {
                showToast("请输入正确的验证码");
            } else {
                // The token comes from the stored user info and is sent with the change request.
                String token = SPUserDate.getUserInfo().token;
                net_change(phone,etCode.getText().toString(),token);
            }

        }
    }


    public void net_getCode(final String phone) {
        // The button is disabled before the request so it can't be tapped again while the request
        // is in flight. The error callback re-enables it, and success leaves it disabled for the
        // countdown.
        btnGetCode.setEnabled(false);
        mLoadDialog = LoadDialog.showDialog(this, "正在获取验证码", null);
        HttpManage.request(HttpManage.createApi().sms_send(
                RsaUtil.encrypt("up_phone"),
                RsaUtil.encrypt(phone)
        ), ChangePhoneNewActivity.this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("验证码已发送，请注意查看");
                btnGetCode.setEnabled(false);
                // The timestamp is saved before the countdown starts, so reopening the screen
                // within 60 s resumes the countdown in initCode instead of allowing an immediate
                // resend.
                SPUtils.instance().put("Change_new_phone_pwd_code_time", System.currentTimeMillis()).apply();
                signTime(60);
                mLoadDialog.cancel();
            }

            @Override
            public void error(int code, String msg) {
                mLoadDialog.cancel();
                btnGetCode.setEnabled(true);
            }
        });
    }



    /**
     * Sends the RSA-encrypted phone, code and token. btnChange stays disabled until one of the
     * callbacks runs.
     */
    public void net_change(final String phone, String code, String token) {
        btnChange.setEnabled(false);
        showDialog("正在加载");
        HttpManage.request(HttpManage.createApi().up_phone(
                RsaUtil.encrypt(phone),
                RsaUtil.encrypt(code),
                RsaUtil.encrypt(token)
        ), ChangePhoneNewActivity.this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                mLoadDialog.cancel();
                btnChange.setEnabled(true);
                UserInfo userInfo = SPUserDate.getUserInfo();
                userInfo.phone = phone;
                // Rewrites the stored "UserInfo" JSON with the new phone. The success screen then
                // displays the phone it reads through SPUserDate.
                SPUtils.instance().put("UserInfo", new Gson().toJson(userInfo)).apply();
                // Both the earlier ChangePhoneActivity and this screen are finished, so going back
                // from the success screen does not return to either.
                mMainApplication.FinishActivity(ChangePhoneActivity.class.getName());
                finish();
                Intent intent =new Intent(ChangePhoneNewActivity.this,ChangePhoneSuccessActivity.class);
                startActivity(intent);
            }


            @Override
            public void error(int code, String msg) {
                mLoadDialog.cancel();
                btnChange.setEnabled(true);
            }
        });
    }
}
