// Stand-in for the Umeng share and sign-in SDK: authorises at once with an identity made from the platform, kept in the "umeng_socialize" preferences.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI API = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return API;
    }

    public void getPlatformInfo(final Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!PlatformConfig.KEYS.containsKey(platform)) {
                    listener.onError(platform, 2, new IllegalStateException(platform + " has no keys"));
                    return;
                }
                String id = "standin-" + platform.name().toLowerCase() + "-id";
                Map<String, String> map = new HashMap<String, String>();
                map.put("openid", id);
                map.put("unionid", id);
                map.put("uid", id);
                map.put("name", platform == SHARE_MEDIA.QQ ? "QQ用户" : platform == SHARE_MEDIA.WEIXIN ? "微信用户" : "微博用户");
                map.put("gender", "男");
                map.put("iconUrl", null);
                map.put("iconurl", null);
                setAuthorized(activity, platform, true);
                listener.onComplete(platform, 2, map);
            }
        });
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return activity.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE).getBoolean(platform.name(), false);
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        setAuthorized(activity, platform, false);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(platform, 1, new HashMap<String, String>());
                }
            });
        }
    }

    /**
     * Empty in this stub, unlike the SDK, which needs the host activity's result forwarded here to
     * finish a sign-in done in another app.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void setAuthorized(Activity activity, SHARE_MEDIA platform, boolean authorized) {
        activity.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE).edit().putBoolean(platform.name(), authorized).apply();
    }
}
