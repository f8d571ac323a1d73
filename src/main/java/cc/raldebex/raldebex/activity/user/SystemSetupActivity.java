/*
 * Shows the system settings screen: the cache size with a clear action, a push-notification switch
 * kept in step with the server, and a logout confirmation. Views are looked up in initDate, which
 * the base class runs before initListener and initViewDate, so the switch listener and the first
 * pushSetting(null) query both find non-null views. pushSetting is the only path to the server. It
 * disables the switch for the length of each request, and the listener ignores changes made while
 * the switch is disabled, so checked states set from responses do not send another request.
 */
package cc.raldebex.raldebex.activity.user;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.net.HttpManage;
import cc.raldebex.raldebex.util.CacheUtil;
import cc.raldebex.raldebex.util.NotificationUtil;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

//系统设置
public class SystemSetupActivity extends BaseTitleActivity {
    TextView tvClearCache;
    Switch switchAppointment;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_system_setup;
    }

    @Override
    protected void initView() {
        this.setTitleDate("系统设置");
    }

    @Override
    protected void initDate() {
        tvClearCache = findViewById(R.id.tvClearCache);
        switchAppointment = findViewById(R.id.switchAppointment);
    }

    @Override
    protected void initListener() {
        super.initListener();
        switchAppointment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changes made by pushSetting's callbacks happen while the switch is still
                // disabled, so they stop here instead of sending another request.
                if (!compoundButton.isEnabled()) return;
                // Checked sends "1" and unchecked sends "2".
                pushSetting(isChecked ? "1" : "2");
            }
        });
    }

    @Override
    protected void initViewDate() {
        try {
            // A failure to measure the cache is only logged and leaves the label as it was.
            tvClearCache.setText(CacheUtil.getTotalCacheSize(this));
        } catch (Exception e){
            e.printStackTrace();
        }

        // A null status reads the current setting without changing it; on success the switch is
        // set from the reply.
        pushSetting(null);

    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnOutLogin) {
            MyDialog.Builder builder = new MyDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否确认退出当前账号？");

            // The confirm label sits on the negative-button slot and the cancel label on the
            // positive one.
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored login type is read before clearLogin runs. A non-zero value is
                    // used as an index into SHARE_MEDIA.values() to revoke that platform's
                    // authorization, and 0 skips the revoke.
                    int type = SPUtils.instance().getInt("userAuth", 0);
                    SPUserDate.clearLogin();
                    if (type != 0) {
                        UMShareAPI.get(SystemSetupActivity.this).deleteOauth(SystemSetupActivity.this, SHARE_MEDIA.values()[type], null);
                    }
                    finish();
                }
            });

            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        } else if (view.getId() == R.id.rlClearCache) {
            CacheUtil.clearAllCache(this);
            showToast("清理完成");
            try {
                // The size is measured again after clearing, so the label shows what is left.
                tvClearCache.setText(CacheUtil.getTotalCacheSize(this));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * status is "1" (on), "2" (off) or null (only read the current value); the token comes from
     * the stored user info.
     */
    public void pushSetting(final String status) {
        String token = SPUserDate.getUserInfo().token;

        switchAppointment.setEnabled(false);

        HttpManage.request(HttpManage.createApi().pushSetting(token, status), this, false, new HttpManage.ResultListener<Map<String, String>>() {

            @Override
            public void success(Map<String, String> setting) {
                // Only a read, with null status, copies the server's "scalar" value into the
                // switch, and "1" means checked.
                if (setting != null && status == null) {
                    String scalar = setting.get("scalar");
                    switchAppointment.setChecked("1".equals(scalar));
                }

                if (status!=null && "1".equals(status)){
                    NotificationUtil.openNotification(SystemSetupActivity.this,true);
                }

                // Re-enabled last, so the setChecked above was ignored by the listener.
                switchAppointment.setEnabled(true);
            }

            @Override
            public void error(int code, String message) {
                // A failed change flips the switch back: requesting "1" leaves it unchecked and
                // requesting "2" leaves it checked. A failed read leaves it as it is.
                if (status != null)
                    switchAppointment.setChecked(!"1".equals(status));
                switchAppointment.setEnabled(true);
            }
        });
    }
}
