/*
 * Wraps the social sharing library: share builds a web link card with title, description and a
 * drawable thumbnail and opens the library's platform picker.
 */
package cc.raldebex.raldebex.util;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareUtils {

    public static void share(Activity activity, String text, String title, String url, int thumbResId) {
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(text);
        web.setThumb(new UMImage(activity, thumbResId));
        new ShareAction(activity).withMedia(web).open();
    }

    /** Registers the WeChat app id, keeping the secret given at start-up. */
    public static void initWeChatPay(Context context, String appId) {
        // Reads the keys registered for the platform; the second entry is passed on as the secret,
        // so only the id changes, and with no entry the secret becomes null.
        String[] keys = PlatformConfig.KEYS.get(SHARE_MEDIA.WEIXIN);
        PlatformConfig.setWeixin(appId, keys == null ? null : keys[1]);
    }
}
