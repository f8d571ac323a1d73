/*
 * Lets the signed-in user edit their nickname. The field is prefilled from stored user info,
 * filtered while typing, and checked for 1-8 characters when the title's right button is tapped.
 * It is then sent through saveUserInfo, which accepts every profile field and treats null ones as
 * unchanged. After the server succeeds, saveUserInfo copies only the non-null values into the
 * stored user info, saves it and closes the screen.
 */
package cc.raldebex.raldebex.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import com.google.gson.JsonObject;

public class SetNickNameActivity extends BaseTitleActivity {
    EditText etNickName;
    @Override
    protected void initView() {
        etNickName = findViewById(R.id.etNickName);
        setTitleDate("修改昵称", 0, "完成");
    }

    @Override
    protected void initViewDate() {
        if (SPUserDate.isLogin()) etNickName.setText(SPUserDate.getUserInfo().nickname);
    }

    @Override
    protected void initListener() {
        super.initListener();
        etNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //在onTextChanged方法中，过滤特殊字符
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes everything except CJK ideographs U+4E00 to U+9FA5, ASCII letters and
                // digits, e.g. "ab_c!" becomes "abc". setText fires this watcher again, but the
                // text then equals its filtered form, so it stops there.
                String filtered = etNickName.getText().toString().replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");
                if(!etNickName.getText().toString().equals(filtered)){
                    etNickName.setText(filtered);
                    // After the rewrite the cursor moves to the end; an empty result leaves the
                    // cursor where setText puts it.
                    if(filtered.length()>=1)
                        etNickName.setSelection(filtered.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void onClick(View view) {
        // Any view whose click is routed here clears the field.
        etNickName.setText("");
    }

    @Override
    public void onRightClick(View view) {
        // Length counts chars after filtering, so each ideograph counts as one of the 8.
        if(etNickName.getText().length()<1||etNickName.getText().length()>8){
            showToast("昵称由1-8位字符组成");
            return;
        }
        saveUserInfo(etNickName.getText().toString(), null, null, null, null, null);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_set_nickname;
    }

    @Override
    protected void initDate() {

    }

    public void saveUserInfo(final String nickname, final String photo, final String sex,
                             final String birthday, final String province, final String city) {
        // Nothing is sent unless the user is logged in; otherwise the login dialog handles it.
        if (SPUserDate.showLoginDialog(this)) return;
        String token = SPUserDate.getUserInfo().token;
        showDialog("正在上传用户信息", mLoadDialog);
        HttpManage.request(HttpManage.createApi().saveUserInfo(token, nickname, photo, sex, birthday, province, city),
                this, true, new HttpManage.ResultListener<JsonObject>() {
                    @Override
                    public void success(JsonObject objects) {
                        UserInfo userInfo = SPUserDate.getUserInfo();
                        if (nickname != null)
                            userInfo.nickname = nickname;
                        // Null parameters were not part of this edit, so the stored values for
                        // them are left as they were.
                        if (photo != null)
                            userInfo.photo = photo;
                        if (sex != null)
                            userInfo.sex = sex;
                        if (birthday != null)
                            userInfo.birthday = birthday;
                        if (province != null)
                            userInfo.province = province;
                        if (city != null)
                            userInfo.city = city;
                        SPUserDate.save();
                        showToast("修改成功");
                        cancelDialog();
                        finish();
                    }

                    @Override
                    public void error(int errorCode, String errorMsg) {
                        cancelDialog();
                    }

                });
    }
}
