/*
 * Handles JPush broadcasts by action. Registration starts PushService, and opened notifications
 * launch MatchDetailsActivity with the zhibo_id from the extra JSON. Custom messages of content
 * type "1" post a reply notification and mark the cached user as having a reply.
 * Received-notification and unknown actions are only logged. Tapping the reply notification does
 * not open a screen directly: it broadcasts an in-app URL to JumpPageReceiver, which resolves it.
 */
package cc.raldebex.raldebex.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.util.sp.SPUserDate;

import cn.jpush.android.service.PushService;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushReceiver extends BroadcastReceiver {

    public static final String COMMENT_NOTICE_ACTION = "cc.raldebex.raldebex.receiver.COMMENT_NOTICE_ACTION";
    /**
     * Incremented before each reply notification so every PendingIntent gets a new request code;
     * as an instance field it starts from zero for each receiver object.
     */
    int requestCode = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        String extra = bundle.getString("cn.jpush.android.EXTRA");

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            Log.e("TAG", "JPush用户注册成功");
            context.startService(new Intent(context, PushService.class));
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.e("TAG", "接受到推送下来的自定义消息");
            onMessage(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.e("TAG", "接受到推送下来的通知");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.e("TAG", "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            Log.e("TAG", "Unhandled intent - " + intent.getAction());
        }
    }


    //打开比赛详情页
    private void openNotification(Context context, Bundle bundle) {
        String extra = bundle.getString("cn.jpush.android.EXTRA");
        String zhibo_id;
        try {
            // Malformed or missing extra JSON returns without opening anything, while JSON lacking
            // zhibo_id still opens the screen with an empty id, because optString returns an empty
            // string.
            JSONObject json = new JSONObject(extra);
            zhibo_id = json.optString("zhibo_id");
        } catch (Exception e) {
            return;
        }
        Intent i = new Intent(context, MatchDetailsActivity.class);
        i.putExtra("id", zhibo_id);
        // A receiver's Context is not an Activity, so starting an activity from it needs a new
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


    }


    //处理自定义消息
    public void onMessage(Context context, Bundle bundle) {
        String type = bundle.getString("cn.jpush.android.CONTENT_TYPE"); //1,有人回复你的评论,发通知

        // Only type "1" is handled here; any other custom message type is ignored.
        if ("1".equals(type)) {
            showComment(context, bundle);

            // The cached user info is marked and saved before COMMENT_NOTICE_ACTION goes out
            // carrying the same is_reply value of 1.
            if (SPUserDate.getUserInfo() != null) {
                SPUserDate.getUserInfo().is_reply = 1;
                SPUserDate.save();
            }
            Intent intent = new Intent(COMMENT_NOTICE_ACTION);
            intent.putExtra("is_reply", 1);
            context.sendBroadcast(intent);
        }
    }


    //评论回复通知
    public void showComment(Context context, Bundle bundle) {

        Intent jumpIntent = new Intent(JumpPageReceiver.Action);
        jumpIntent.putExtra("Jump_page_url", "lqb://raldebex:6666/comment_notice");
        jumpIntent.setClass(context, JumpPageReceiver.class);

        // FLAG_CANCEL_CURRENT with a fresh request code makes the tap deliver this intent's extras
        // rather than a stale pending intent's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ++requestCode, jumpIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(bundle.getString("cn.jpush.android.TITLE"));
        builder.setContentText(bundle.getString("cn.jpush.android.MESSAGE"));
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        Notification notification;

        // From Android O a channel is required; channel "2" is created on every call, which the
        // system allows when it already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("2", "channel_comment_apk",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId("2");
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification(); // Api < 16
        }
        notification.defaults = Notification.DEFAULT_ALL;
        // The fixed id 2 makes each new reply notification replace the previous one instead of
        // stacking.
        manager.notify(2, notification);
    }

}
