/*
 * Sends the user to the system screen where this app's notifications can be switched on. It uses
 * the per-app notification screen on Android 8.0 and later and the app details screen before that.
 */
package cc.raldebex.raldebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtil {

    /**
     * A process-wide flag, set on the first prompt and never cleared, so calls without always
     * prompt at most once per process.
     */
    private static boolean asked;

    /**
     * When the app's notifications are off, opens their system settings: every time with always,
     * otherwise once per process.
     */
    public static void openNotification(Context context, boolean always) {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled() || (asked && !always)) {
            return;
        }
        asked = true;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        // Outside an activity, starting an activity needs its own task, so the new-task flag is
        // added.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
