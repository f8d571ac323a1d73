/*
 * This is the first step of changing the phone number: it shows the bound number masked, sends an
 * SMS code to it, and checks the code the user types before opening ChangePhoneNewActivity. A
 * 60-second resend countdown runs on an RxJava interval. The send time is stored in SPUtils under
 * one key, so initCode can resume the countdown if the screen is reopened within the minute.
 * mResultSubscriber holds the running countdown and is disposed in onDestroy.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ChangePhoneActivity extends BaseTitleActivity {

    ImageView ivPhone;
    TextView tvMessage;
    TextView tvPhone;
    TextView btnGetCode;
    TextView btnNext;
    EditText etCode;

    /**
     * The countdown subscriber. It is replaced on each signTime call and disposed when the
     * activity is destroyed, so ticks stop touching views.
     */
    ResultSubscriber<Long> mResultSubscriber = null;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_change_phone;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mResultSubscriber != null) {
            mResultSubscriber.dispose();
        }
    }

    @Override
    protected void initView() {
        ivPhone = findViewById(R.id.ivPhone);
        tvMessage = findViewById(R.id.tvMessage);
        tvPhone = findViewById(R.id.tvPhone);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnNext = findViewById(R.id.btnNext);
        etCode = findViewById(R.id.etCode);

        setTitleDate("更换手机号");
    }

    @Override
    protected void initDate() {
        UserInfo userInfo = SPUserDate.getUserInfo();
        if (userInfo == null) return;
        if (userInfo.phone != null && userInfo.phone.length() > 0) {
            // Masks each run of 11 digits: the first three are kept, the next four become
            // asterisks, and the last four are kept. A number of any other shape is shown
            // unchanged.
            String phone = Pattern.compile("(\\d{3})\\d{4}(\\d{4})").matcher(userInfo.phone).replaceAll("$1****$2");
            tvPhone.setText(phone);
        } else {
            tvPhone.setText("未绑定");
        }
    }

    @Override
    protected void initViewDate() {
        initCode();
    }

    @Override
    protected void initListener() {
        super.initListener();
        TextWatcher textWatcherCode = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled for any non-empty input; onClick checks the exact length.
                if (etCode.getText().length() > 0) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etCode.addTextChangedListener(textWatcherCode);
    }

    /**
     * Both buttons read the phone from the stored user, so nothing happens when no user is stored.
     */
    public void onClick(View v) {
        UserInfo userInfo = SPUserDate.getUserInfo();
        if (userInfo == null) return;

        if (v.getId() == R.id.btnGetCode) {
            net_getCode(userInfo.phone);
        } else if (v.getId() == R.id.btnNext) {
            // The code must be exactly six characters.
            if (etCode.getText().length() != 6) {
                showToast("请输入正确的验证码");
                return;
            }
            net_CodeVar(userInfo.phone, etCode.getText().toString());
        }
    }

    public void initCode() {
        // The key holds the time of the last successful send. It is 0 when no code was ever sent,
        // which makes elapsed large and skips the countdown.
        long beforeTime = SPUtils.instance().getLong("Change_phone_pwd_code_time", 0);
        long elapsed = System.currentTimeMillis() - beforeTime;
        if (elapsed < 60000L) {
            btnGetCode.setEnabled(false);
            // Seconds left, rounded down. Example: a send 20,500 ms ago gives (60000 − 20500) /
            // 1000 = 39.
            long time = (60000L + beforeTime - System.currentTimeMillis()) / 1000L;
            signTime(time);
        }
    }

    public void signTime(final long time) {
        mResultSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Long tick) {
                // interval emits 0, 1, 2, … with the first at once. So for time 60 the button
                // shows 60 down to 1, and at tick 60 it is re-enabled before this subscriber
                // disposes itself.
                if (tick >= time) {
                    btnGetCode.setText("重新获取");
                    btnGetCode.setEnabled(true);
                    dispose();
                } else {
                    btnGetCode.setText((time - tick) + "秒");
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        };
        // Ticks are produced off the main thread and delivered on it, because onNext touches
        // views.
        Flowable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mResultSubscriber);
    }

    public void net_getCode(final String phone) {
        // The button is disabled at once to block a double tap while the request runs. It is
        // re-enabled here only on error; otherwise the countdown re-enables it.
        btnGetCode.setEnabled(false);

        mLoadDialog = LoadDialog.showDialog(this, "正在获取验证码", null);

        HttpManage.request(HttpManage.createApi().sms_send(RsaUtil.encrypt("forget"), RsaUtil.encrypt(phone)),
                this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String str) {
                        showToast("验证码已发送，请注意查看");
                        btnGetCode.setEnabled(false);
                        // The stored time lets initCode resume the countdown if this screen is
                        // reopened within the minute.
                        SPUtils.instance().put("Change_phone_pwd_code_time", System.currentTimeMillis()).apply();
                        signTime(60);
                        cancelDialog();
                    }

                    @Override
                    public void error(int code, String msg) {
                        mLoadDialog.cancel();
                        btnGetCode.setEnabled(true);
                    }
                });
    }

    public void net_CodeVar(final String phone, String code) {
        btnNext.setEnabled(false);
        showDialog("正在验证");

        // The phone and the code are both passed through RsaUtil.encrypt before sending.
        HttpManage.request(HttpManage.createApi().sms_code_ver(RsaUtil.encrypt(phone), RsaUtil.encrypt(code)),
                this, true,
                new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String str) {
                        // On success this screen stays in the back stack while
                        // ChangePhoneNewActivity opens.
                        btnNext.setEnabled(true);
                        cancelDialog();

                        Intent intent = new Intent(ChangePhoneActivity.this, ChangePhoneNewActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void error(int code, String msg) {
                        btnNext.setEnabled(true);
                        cancelDialog();
                    }
                });
    }
}
