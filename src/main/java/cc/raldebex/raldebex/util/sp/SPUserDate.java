/*
 * Keeps the signed-in user in a static cache loaded lazily from the "UserInfo" JSON preference. A
 * user counts as logged in only when the "isLogin" flag is set and that cache is non-null.
 * clearLogin removes the stored keys and drops the cache, so the next getUserInfo reads storage
 * again. The two dialog methods each offer a route to LoginActivity: one for an expired session,
 * one for a user who is not signed in.
 */
package cc.raldebex.raldebex.util.sp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.raldebex.raldebex.activity.user.LoginActivity;
import cc.raldebex.raldebex.dialog.MyDialog;
import cc.raldebex.raldebex.model.UserInfo;

import com.google.gson.Gson;

public class SPUserDate {

    /**
     * Non-null while the expiry dialog is open, and showOutLogin returns early in that case, so
     * repeated calls show only one dialog. Both buttons reset it to null.
     */
    public static Dialog LogonExpiresDialog;

    public static UserInfo userInfo;

    /**
     * Synchronized, so concurrent first calls parse into one shared instance. A missing key yields
     * the empty default and leaves the result null.
     */
    public static synchronized UserInfo getUserInfo() {
        if (null != userInfo)
            return userInfo;
        String strUserInfo = SPUtils.instance().getString("UserInfo", "");
        if (!"".equals(strUserInfo)) {
            userInfo = new Gson().fromJson(strUserInfo, UserInfo.class);
        }
        return userInfo;
    }

    /**
     * Serializes the cached instance, so changes made to the object returned by getUserInfo are
     * persisted by calling this.
     */
    public static void save() {
        Gson gson = new Gson();
        SPUtils.instance().put("UserInfo", gson.toJson(getUserInfo())).apply();
    }

    public static synchronized boolean isLogin() {
        boolean isLogin = SPUtils.instance().getBoolean("isLogin", false);
        return null != getUserInfo() && isLogin;
    }

    public static synchronized void clearLogin() {
        SPUtils.instance()
                .remove("isLogin")
                .remove("userToken")
                .remove("userID")
                .remove("userNick")
                .remove("userPhoto")
                .remove("userAuth")
                .remove("UserInfo").apply();
        // Cleared together with storage, so isLogin and getUserInfo report logged out at once.
        userInfo = null;
    }

    public static void showOutLogin(final Context context) {
        if (null != LogonExpiresDialog)
            return;
        MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("登录过期，是否重新登录?");
        builder.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                dialog.cancel();
                LogonExpiresDialog = null;
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogonExpiresDialog = null;
                dialog.cancel();
            }
        });
        LogonExpiresDialog = builder.create();
        LogonExpiresDialog.show();
    }

    /**
     * Returns false without showing anything when already logged in, and true once the prompt has
     * been shown.
     */
    public static boolean showLoginDialog(final Context context) {
        if (isLogin())
            return false;
        MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("你还没有登录,是否登录?");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                dialog.cancel();
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
        return true;
    }
}
