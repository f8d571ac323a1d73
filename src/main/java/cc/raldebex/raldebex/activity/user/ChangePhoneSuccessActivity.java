/*
 * Confirmation screen shown after a phone change. It displays the stored phone with its middle
 * four digits masked and closes when btnSuccess is tapped.
 */
package cc.raldebex.raldebex.activity.user;

import android.view.View;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.model.UserInfo;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneSuccessActivity extends BaseTitleActivity {

    TextView tvPhone;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_change_phone_success;
    }

    @Override
    protected void initView() {

        tvPhone = findViewById(R.id.tvPhone);
    }

    @Override
    protected void initViewDate() {
        UserInfo userInfo = SPUserDate.getUserInfo();
        // With no stored user, the phone text is left as the layout sets it.
        if(userInfo==null){
            return;
        }
        if(userInfo.phone!=null&&userInfo.phone.length()>0){
            // Each run of 11 digits keeps its first 3 and last 4, so 13812345678 becomes
            // 138****5678. A phone with no 11-digit run is shown unchanged.
            Pattern pattern = Pattern.compile("(\\d{3})\\d{4}(\\d{4})");
            Matcher matcher = pattern.matcher(userInfo.phone);
            String masked = matcher.replaceAll("$1****$2");
            tvPhone.setText(masked);
        }
    }

    @Override
    protected void initDate() {

    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnSuccess) {
            finish();
        }
    }
}
