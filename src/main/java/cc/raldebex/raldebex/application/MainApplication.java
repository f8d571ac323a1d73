/*
 * Holds process-wide state and starts the third-party SDKs when the process starts. onCreate sets
 * a static application context and version code first, so other code can read them. Two maps keep
 * per-match data keyed by match ID: booking state, which booking() creates or updates, and match
 * scores, which are only read here. A list of live activities is filled and emptied by
 * BaseActivity's onCreate and onDestroy. It lets callers finish screens by class name or by
 * instance, and check whether a screen is open.
 */
package cc.raldebex.raldebex.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import cc.raldebex.raldebex.model.BookingMatch;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.util.CacheUtil;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainApplication extends Application {
    public static Context appContext;
    public static int version;
    public List<Activity> activities;
    public HashMap<String, BookingMatch> mapOrder;
    public HashMap<String, MatchScore> mapMatchScore;

    /**
     * Returns false both when the map has not been created yet and when the match has no entry.
     */
    public boolean isBooking(String matchID) {
        if (mapOrder!=null && mapOrder.get(matchID)!=null)
            return mapOrder.get(matchID).isBooking;

        return false;
    }

    /**
     * Creates the map on first use and reuses an existing entry for the match. A second call for
     * the same ID overwrites its activity ID and flag instead of adding a new entry.
     */
    public void  booking(String matchID,String activityID,Boolean isBooking){
        if (mapOrder == null)
            mapOrder = new HashMap<>();

        BookingMatch bookingMatch;

        if (mapOrder.get(matchID)!=null){
            bookingMatch = mapOrder.get(matchID);
        }else{
            bookingMatch = new BookingMatch();
        }
        bookingMatch.id = activityID;
        bookingMatch.isBooking = isBooking;

        mapOrder.put(matchID,bookingMatch);
    }

    /**
     * Returns null when the map is absent or has no entry for the ID.
     */
    public MatchScore getMatchScore(String matchID) {
        if (mapMatchScore!=null && mapMatchScore.get(matchID)!=null)
            return mapMatchScore.get(matchID);

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        // Falls back to 1 when the package lookup fails; see getVersionCode.
        version = getVersionCode();

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        // BaseActivity reports page start and end under each activity's class name from onResume
        // and onPause.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);//统计分析

        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY","YOUR_WEIBO_APP_SECRET","http://www.weibo.com");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        Fresco.initialize(this);

        // The TBS cache is cleared before the X5 environment is initialized. Both callbacks are
        // empty, so nothing here waits for or reacts to the result.
        CacheUtil.clearTbs(this);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean b) {
                
            }
        });

        JPushInterface.init(this);

    }




    /**
     * Called from BaseActivity.onCreate. There is no duplicate check, so the same instance added
     * twice appears twice.
     */
    public void addActivity(Activity activity) {
        if (this.activities == null) {
            this.activities = new ArrayList<>();
        }
        this.activities.add(activity);
    }

    /**
     * Called from BaseActivity.onDestroy. It removes the first matching instance and does nothing
     * if the list was never created.
     */
    public void removeActivity(Activity activity) {
        if (this.activities == null) {
            return;
        }
        this.activities.remove(activity);
    }

    /**
     * Matches by fully qualified class name, for example
     * "cc.raldebex.raldebex.activity.user.SystemSetupActivity", and finishes every tracked
     * instance of that class. Finished activities leave the list when their onDestroy calls
     * removeActivity.
     */
    public void FinishActivity(String name) {
        if (this.activities == null) {
            return;
        }
        for (Activity activity : activities) {
            if (activity != null && activity.getClass().getName().equals(name)) {
                activity.finish();
            }
        }
    }

    public void FinishAllActivity() {
        if (this.activities == null) {
            return;
        }
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        this.activities.remove(this.activities);
    }

    /**
     * Finishes every tracked activity whose class name differs from name, keeping all instances of
     * that class.
     */
    public void FinishAllActivity_Other(String name) {
        if (this.activities == null) {
            return;
        }
        for (Activity activity : activities) {
            if (activity != null && !activity.getClass().getName().equals(name)) {
                activity.finish();
            }
        }
        this.activities.remove(this.activities);
    }

    /**
     * Keeps one instance by reference identity, so other instances of the same class are finished
     * too.
     */
    public void FinishAllActivity_Other(Activity keptActivity) {
        if (this.activities == null) {
            return;
        }
        for (Activity activity : activities) {
            if (activity != null && activity != keptActivity) {
                activity.finish();
            }
        }
        this.activities.remove(this.activities);
    }

    /**
     * True if any tracked instance has this fully qualified class name; false when none were ever
     * registered.
     */
    public boolean isExistActivity(String className) {
        if (this.activities == null) {
            return false;
        }
        for (Activity activity : activities) {
            if (activity != null && activity.getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the manifest versionCode, or 1 if the package lookup throws.
     */
    public int getVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }

}
