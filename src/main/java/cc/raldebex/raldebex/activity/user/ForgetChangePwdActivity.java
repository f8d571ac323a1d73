/*
 * Sets a new password at the end of the forgot-password flow, using the phone and code passed in
 * the launch intent. A shared text watcher enables the change button only when both password
 * fields are non-empty. onClick checks length and equality before net_change sends all four values
 * RSA-encrypted. On success it closes ForgetPwdActivity through the application object and then
 * finishes itself.
 */
package cc.raldebex.raldebex.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.listener.PwdCheckListener;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.RsaUtil;

public class ForgetChangePwdActivity extends BaseTitleActivity {
    EditText etPwd;
    EditText etConfirmPwd;
    CheckBox cbPwdSelect;
    CheckBox cbConfirmPwdSelect;
    TextView btnChange;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_forget_change_pwd;
    }

    @Override
    protected void initView() {
        etPwd = findViewById(R.id.etPwd);
        etConfirmPwd = findViewById(R.id.etConfirmPwd);
        cbPwdSelect = findViewById(R.id.cbPwdSelect);
        cbConfirmPwdSelect = findViewById(R.id.cbConfirmPwdSelect);
        btnChange = findViewById(R.id.btnChange);

        setTitleDate("设置新密码");
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initViewDate() {

    }

    @Override
    protected void initListener() {
        super.initListener();
        // One watcher is shared by both fields and rechecks both lengths on any edit, so typing in
        // either field updates the button.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(etConfirmPwd.getText().length()>0&& etPwd.getText().length()>0){
                    btnChange.setEnabled(true);
                }else{
                    btnChange.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etPwd.addTextChangedListener(textWatcher);
        etConfirmPwd.addTextChangedListener(textWatcher);
        // Each checkbox gets its own PwdCheckListener bound to the field it controls.
        cbPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etPwd));
        cbConfirmPwdSelect.setOnCheckedChangeListener(new PwdCheckListener(etConfirmPwd));
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.btnChange:
                // Phone and code come from the intent extras set by the caller; without an intent
                // nothing is submitted.
                if(getIntent() == null)return;
                String phone = getIntent().getStringExtra("phone");
                String code = getIntent().getStringExtra("code");
                // Accepted lengths are 6 to 14 inclusive, so 5 or 15 characters show the toast and
                // stop.
                if(etPwd.getText().length()<6 || etPwd.getText().length()>14){
                    showToast("密码为6-14位");
                    return;
                }
                if(!etPwd.getText().toString().equals(etConfirmPwd.getText().toString())){
                    showToast("两次密码不一致");
                    return;
                }
                net_change(phone,etPwd.getText().toString(),etConfirmPwd.getText().toString(),code);
                break;
        }
    }

    /** 重设密码 */
    public void net_change(String phone,String pwd,String confirm_pwd,String code){
        showDialog("正在修改");
        // Disabled while the request is pending to block repeated submits; both callbacks
        // re-enable it.
        btnChange.setEnabled(false);
        HttpManage.request(HttpManage.createApi().forget_pwd(RsaUtil.encrypt(phone),RsaUtil.encrypt(pwd),RsaUtil.encrypt(confirm_pwd),RsaUtil.encrypt(code)),
                this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String t) {
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
                showToast("修改成功");
                // Closes the earlier forgot-password screen by class name before finishing this
                // one, so back navigation does not return into the flow.
                mMainApplication.FinishActivity(ForgetPwdActivity.class.getName());
                finish();
            }

            @Override
            public void error(int code, String message) {
                btnChange.setEnabled(true);
                mLoadDialog.cancel();
            }
        });
    }
}
