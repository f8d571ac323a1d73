/*
 * Opens an in-app page from a notification tap. It first launches MainActivity if the application
 * reports it isn't present. It then fires ACTION_VIEW for the Jump_page_url extra when some
 * activity can handle that URL.
 */
package cc.raldebex.raldebex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import cc.raldebex.raldebex.activity.MainActivity;
import cc.raldebex.raldebex.application.MainApplication;

/**
 * 类描述：跳转广播
 */

public class JumpPageReceiver extends BroadcastReceiver {

    public static final String Action = "cc.raldebex.raldebex.receiver.JumpPageReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {

        //如果程序没有执行，先执行程序
        if (!((MainApplication) context.getApplicationContext()).isExistActivity(MainActivity.class.getName())) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }


        String url = intent.getStringExtra("Jump_page_url");
        // A null or empty URL still leaves MainActivity started above; only the page jump is
        // skipped.
        if (url == null || "".equals(url)) {
            return;
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checking for a matching activity first avoids ActivityNotFoundException from
        // startActivity.
        if (context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.GET_INTENT_FILTERS).size() > 0) {
            context.startActivity(viewIntent);
        }
    }
}
