/*
 * Reads and sets the brightness of the window belonging to the activity behind a context. Reading
 * falls back to the system setting when no activity is found or when the window follows the
 * system, shown by a negative value. Setting does nothing without an activity.
 */
package cc.raldebex.raldebex.view.Video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Brightness of the activity window holding a view, 0..1.
 */
public class BrightnessUtil {

    static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper from a view, until an Activity
        // appears; reaching a base that is not a wrapper gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static float getScreenBrightness(Context context) {
        Activity activity = getActivity(context);
        if (activity != null) {
            float b = activity.getWindow().getAttributes().screenBrightness;
            if (b >= 0) return b;
        }
        // The system setting runs from 0 to 255 and defaults to 255 when missing; 128 gives about
        // 0.50.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    }

    public static void saveScreenBrightness(Context context, float brightness) {
        Activity activity = getActivity(context);
        if (activity == null) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Window-level only: the value lasts with this window and leaves the system setting alone,
        // and −1 hands control back to the system value.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }
}
