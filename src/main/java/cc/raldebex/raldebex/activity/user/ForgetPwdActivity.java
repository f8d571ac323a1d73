/*
 * Drives the first step of a password reset: the user enters a phone number, requests an SMS code,
 * and submits the six-digit code for verification before moving on to ForgetChangePwdActivity. The
 * time a code was sent is stored through SPUtils under "Forget_pwd_code_time", so the 60-second
 * resend countdown resumes when the screen is reopened. The countdown runs on one interval
 * subscriber held in mResultSubscriber, which updates the resend button each second and is
 * disposed in onDestroy. Phone, code and purpose are RSA-encrypted before each HttpManage request.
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
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.net.ResultSubscriber;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.sp.SPUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ForgetPwdActivity extends BaseTitleActivity {
    /**
     * Holds the latest countdown subscriber so onDestroy can dispose it; each signTime call
     * replaces the reference.
     */
    ResultSubscriber<Long> mResultSubscriber = null;

    EditText etPhone, etCode;
    TextView btnGetCode, btnNext;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mResultSubscriber != null)
            mResultSubscriber.dispose();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_forget_pwd;
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnNext = findViewById(R.id.btnNext);
    }

    @Override
    protected void initDate() {
        setTitleDate("忘记密码");
    }

    @Override
    protected void initListener() {
        super.initListener();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves both fields: Next is enabled only when the code has exactly 6
                // characters and the phone is non-empty. The 11-digit phone check is done
                // separately in onClick.
                if (etCode.getText().length() == 6 && etPhone.getText().length() > 0) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        etPhone.addTextChangedListener(watcher);
        etCode.addTextChangedListener(watcher);
    }

    @Override
    protected void initViewDate() {
        initCode();
    }


    public void initCode() {
        // Resume the resend countdown if a code was requested less than a minute ago
        long sentTime = SPUtils.instance().getLong("Forget_pwd_code_time", 0);
        // Example: a code sent 20,000 ms ago leaves (60,000 - 20,000) / 1000 = 40 seconds, and
        // integer division rounds down. The default of 0 makes the difference far above a minute,
        // so nothing starts.
        if (System.currentTimeMillis() - sentTime < 60 * 1000) {
            btnGetCode.setEnabled(false);
            signTime((sentTime + 60 * 1000 - System.currentTimeMillis()) / 1000);
        }
    }

    public void signTime(long time) {
        mResultSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long tick) {
                // The interval emits 0, 1, 2, … starting at once. With time 60 the label runs from
                // 60秒 down to 1秒, then at tick 60 the button is re-enabled and the subscriber
                // disposes itself.
                if (tick >= time) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                } else {
                    btnGetCode.setText(time - tick + "秒");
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
        // changes views.
        Flowable.interval(0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mResultSubscriber);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnGetCode) {
            String phone = etPhone.getText().toString();
            // Only the length is checked; any 11 characters pass to the request.
            if (phone.length() != 11) {
                showToast("请输入正确的手机号码");
                return;
            }
            net_getCode(phone);
        } else if (v.getId() == R.id.btnNext) {
            if (etCode.length() != 6) {
                showToast("请输入正确的验证码");
                return;
            }

            net_CodeVar(etPhone.getText().toString(), etCode.getText().toString());
        }
    }


    public void net_getCode(String phone) {
        // Disabled before the request to block repeated taps. The error path re-enables it, while
        // the success path keeps it disabled until the countdown ends.
        btnGetCode.setEnabled(false);
        mLoadDialog = LoadDialog.showDialog(this, "正在获取验证码", null);

        HttpManage.request(HttpManage.createApi().sms_send(RsaUtil.encrypt("forget"), RsaUtil.encrypt(phone)), this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String info) {
                showToast("验证码已发送，请注意查看");
                btnGetCode.setEnabled(false);

                // Stores the send time before the countdown starts, so initCode can compute the
                // remaining seconds later.
                SPUtils.instance().put("Forget_pwd_code_time", System.currentTimeMillis()).apply();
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

    public void net_CodeVar(final String phone, String code) {
        // Stays disabled until the verify request returns, on either path.
        btnNext.setEnabled(false);
        showDialog("正在验证");

        HttpManage.request(HttpManage.createApi().sms_code_ver(RsaUtil.encrypt(phone), RsaUtil.encrypt(code)), this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String info) {
                btnNext.setEnabled(true);
                mLoadDialog.cancel();

                Intent intent = new Intent(ForgetPwdActivity.this, ForgetChangePwdActivity.class);
                // The unencrypted phone and code are passed as the extras "phone" and "code".
                intent.putExtra("phone", phone);
                intent.putExtra("code", code);
                startActivity(intent);
            }

            @Override
            public void error(int code, String msg) {
                btnNext.setEnabled(true);
                mLoadDialog.cancel();
            }
        });
    }
}
