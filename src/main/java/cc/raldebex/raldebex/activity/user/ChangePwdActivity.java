/*
 * Either changes the existing password or sets a first one, chosen by the stored UserInfo.pwd
 * flag. When no password exists, initDate hides the old-password row and switches the title and
 * hint. The text watcher and onClick re-read the flag to decide which fields are required. onClick
 * checks lengths and that the two entries match, then calls net_change (with the old password) or
 * net_create. A successful set flips the stored pwd flag to true, so the next visit opens in
 * change mode. Each checkbox is bound to its own field through PwdCheckListener.
 */
package cc.raldebex.raldebex.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.listener.PwdCheckListener;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.RsaUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.google.gson.Gson;

//修改或设置密码界面
public class ChangePwdActivity extends BaseTitleActivity {

    RelativeLayout rlOldPwd;
    EditText etOldPwd, etPwd, etConfirmPwd;
    CheckBox cbOldPwdSelect,cbPwdSelect, cbConfirmPwdSelect;
    TextView btnChange;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_change_pwd;
    }

    @Override
    protected void initView() {
        rlOldPwd = findViewById(R.id.rlOldPwd);
        etOldPwd = findViewById(R.id.etOldPwd);
        etPwd = findViewById(R.id.etPwd);
        etConfirmPwd = findViewById(R.id.etConfirmPwd);
        cbOldPwdSelect= findViewById(R.id.cbOldPwdSelect);
        cbPwdSelect = findViewById(R.id.cbPwdSelect);
        cbConfirmPwdSelect = findViewById(R.id.cbConfirmPwdSelect);
        btnChange = findViewById(R.id.btnChange);
    }

    @Override
    protected void initViewDate() {
    }

    @Override
    protected void initDate() {
        // A true pwd flag means the account already has a password, so change mode is used.
        if (SPUserDate.getUserInfo().pwd) {
            setTitleDate("修改密码");
        }else{
            rlOldPwd.setVisibility(View.GONE);
            etPwd.setHint("请输入密码");
            setTitleDate("设置密码");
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
                // The flag is re-read on every keystroke. Change mode needs all three fields
                // non-empty; set mode ignores the hidden old-password field.
                if (SPUserDate.getUserInfo().pwd) {
                    if (etConfirmPwd.getText().length() > 0 && etPwd.getText().length() > 0&& etOldPwd.getText().length() > 0) {
                        btnChange.setEnabled(true);
                    } else {
                        btnChange.setEnabled(false);
                    }
                }else{

                    if (etConfirmPwd .getText().length() > 0 && etPwd.getText().length() > 0) {
                        btnChange.setEnabled(true);
                    } else {
                        btnChange.setEnabled(false);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etOldPwd.addTextChangedListener(textWatcher);
        etPwd.addTextChangedListener(textWatcher);
        etConfirmPwd.addTextChangedListener(textWatcher);

        cbPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etPwd));
        cbConfirmPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etConfirmPwd));
        cbOldPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etOldPwd));

    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnChange) {
            if(SPUserDate.getUserInfo().pwd) {
                // The old password is only checked in change mode. Its length must be 6 to 14
                // inclusive, so 5 or 15 characters are rejected before any request.
                if (etOldPwd.getText().length() < 6||etOldPwd.getText().length() > 14) {
                    showToast("请输入正确的原密码");
                    return;
                }
            }
            if (etPwd.getText().length() < 6||etPwd.getText().length() > 14) {
                showToast("密码长度必须为6-14位");
            } else {
                // Compared as whole strings; a mismatch stops here and no request is sent.
                if(!etConfirmPwd.getText().toString().equals(etPwd.getText().toString())){
                    showToast("两次密码不一致");
                    return;
                }
                String pwd=etPwd.getText().toString();
                String confirm_pwd=etConfirmPwd.getText().toString();
                // Read in both modes but only passed on in change mode.
                String oldPwd=etOldPwd.getText().toString();
                if (SPUserDate.getUserInfo().pwd) {
                    net_change(pwd,confirm_pwd,oldPwd);
                }else{
                    net_create(pwd,confirm_pwd);
                }

            }
        }
    }

    /**
     * Sends the encrypted new password, confirmation, token and old password. Both callbacks
     * re-enable the button and dismiss the dialog; only success closes the screen.
     */
    public void net_change(final String pwd,String confirm_pwd,String oldPwd) {
        btnChange.setEnabled(false);
        showDialog("正在请求修改");
        HttpManage.request(HttpManage.createApi().up_pwd(
                RsaUtil.encrypt(pwd),
                RsaUtil.encrypt(confirm_pwd),
                RsaUtil.encrypt(SPUserDate.getUserInfo().token),
                RsaUtil.encrypt(oldPwd)
        ), ChangePwdActivity.this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("修改成功");
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
                finish();
            }

            @Override
            public void error(int code, String msg) {
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
            }
        });
    }


    /**
     * Sets a first password without an old one. Both callbacks re-enable the button and dismiss
     * the dialog; only success closes the screen.
     */
    public void net_create(final String pwd,String confirm_pwd) {
        btnChange.setEnabled(false);
        showDialog("正在请求修改");
        HttpManage.request(HttpManage.createApi().set_pwd(
                RsaUtil.encrypt(pwd),
                RsaUtil.encrypt(confirm_pwd),
                RsaUtil.encrypt(SPUserDate.getUserInfo().token)
        ), ChangePwdActivity.this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("修改成功");
                UserInfo userInfo = SPUserDate.getUserInfo();
                // Marking pwd true in the stored JSON makes later visits to this screen use change
                // mode and ask for the old password.
                userInfo.pwd=true;
                SPUtils.instance().put("UserInfo",new Gson().toJson(userInfo)).apply();
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
                finish();
            }

            @Override
            public void error(int code, String msg) {
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
            }
        });
    }
}
