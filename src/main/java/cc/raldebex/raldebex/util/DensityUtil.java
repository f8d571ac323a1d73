/*
 * Converts dp to pixels and reads pixel sizes from an activity's default display. The app-area
 * metrics may leave out the navigation bar. The real metrics cover the whole panel, and they feed
 * the short-side width, the aspect check and the 1080 and 1440 tests.
 */
package cc.raldebex.raldebex.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which is 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static DisplayMetrics metrics(Activity activity, boolean real) {
        DisplayMetrics dm = new DisplayMetrics();
        if (real) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    public static int getScreenWidth(Activity activity) {
        return metrics(activity, false).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return metrics(activity, false).heightPixels;
    }

    /** The short side of the real display, whatever the orientation. */
    public static int getAbsolutelyScreenWidth(Activity activity) {
        DisplayMetrics dm = metrics(activity, true);
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int getStateBarHeight(Activity activity) {
        // Looks up the platform status bar dimension by name; an id of 0 means it was not found,
        // and the result is then 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isFullScreen(Activity activity) {
        DisplayMetrics dm = metrics(activity, true);
        // Long side over short side above 1.9: 2340x1080 gives 2.17 and is true, while 1920x1080
        // gives 1.78 and is false.
        return (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels) > 1.9f;
    }

    public static boolean is1080P(Activity activity) {
        // An exact match on the short side, so a 1080x2340 panel passes in either orientation.
        return getAbsolutelyScreenWidth(activity) == 1080;
    }

    public static boolean is2k(Activity activity) {
        return getAbsolutelyScreenWidth(activity) >= 1440;
    }
}
