package cc.raldebex.raldebex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
            Intent temp = new Intent(context, MainActivity.class);
            temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(temp);
        }


        String url = intent.getStringExtra("Jump_page_url");
        if (url == null || "".equals(url)) {
            return;
        }

        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent2, 32).size() > 0) {
            context.startActivity(intent2);
        }
    }
}
