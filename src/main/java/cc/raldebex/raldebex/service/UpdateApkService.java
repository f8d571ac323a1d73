/*
 * Downloads an update APK from APP_DOWNLOAD_URL on a worker thread into the app's external cache,
 * then opens the package installer on the file. Progress shows in notification 1, and each
 * percentage is also posted as a string on the default EventBus. APP_DOWNLOAD_URL and APP_PACKAGE
 * must be set before the service starts, since the download reads them. The worker thread only
 * records progress and sends messages. The Handler, created with the service on the main thread,
 * updates the notification, installs and calls stopSelf. Download errors cancel the notification
 * and stop the service.
 */
package cc.raldebex.raldebex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;

import cc.raldebex.raldebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class UpdateApkService extends Service {



    /* 下载中 */
    private static final int DOWNLOAD = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;
    public static String APP_DOWNLOAD_URL = "";
    /**
     * Serves as the file name both for the saved download and for the file handed to the
     * installer.
     */
    public static String APP_PACKAGE = "";
    public static final String ACTION = "com.centraltide.mobile.agriculture.service.UpdateApkService.action";
    NotificationManager mNotificationManager;
    Notification updateNotification;
    private String mSavePath;
    /**
     * Last whole percentage reported, written by the worker thread and read by the handler;
     * comparing against it sends one DOWNLOAD message per percentage change.
     */
    private int progress;
    private boolean cancelUpdate = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // Reads the shared progress field when handled, so it may show a later value
                    // than the one that sent the message.
                    showNotification(progress);
                    EventBus.getDefault().post(progress + "");
                    break;
                case DOWNLOAD_FINISH:
                    // 取消通知
                    if (mNotificationManager != null) {
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Cancels the progress notification by the same id 1 that showNotification
                        // posts under, before the installer opens.
                        manager.cancel(1);
                    }
                    installApk();
                    stopSelf();
                    break;

            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The zero-progress notification appears before the thread starts, and every start command
        // launches another download thread.
        showNotification(0);
        downloadApk();
        return super.onStartCommand(intent, flags, startId);
    }

    public void showNotification(int progress) {


        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // The maximum of 100 matches the whole percentage computed in the download loop.
        builder.setProgress(100, progress, false);
        builder.setContentInfo("已下载" + progress + "%");
        builder.setContentTitle("正在下载最新版本乐球吧");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "channel_update_apk",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId("1");
            updateNotification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            updateNotification = builder.build();
        } else {
            updateNotification = builder.getNotification(); // Api < 16
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reposting under id 1 updates the same notification in place on each progress change.
        mNotificationManager.notify(1, updateNotification);
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        new downloadApkThread().start();
    }

    /**
     * 安装apk
     */
    private void installApk() {
        File apkfile = new File(mSavePath, APP_PACKAGE);
        // A missing file ends here without opening the installer.
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".UpdateFilePrivider" + ".provider", apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            // Older versions get a plain file path, so the file is made world-readable for the
            // installer.
            ProcessBuilder pb = new ProcessBuilder("chmod", "644", apkfile.getPath());

            try {
                pb.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        }

        startActivity(intent);
    }


    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = getExternalCacheDir() + "/";
                    mSavePath = sdpath + "download";
                    URL url = new URL(APP_DOWNLOAD_URL);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, APP_PACKAGE);
                    // Opening the stream this way truncates any earlier file of the same name.
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        int numread = is.read(buf);
                        // Worked percentage: with length 2,000,000 and count 500,000, the ratio
                        // 0.25 times 100 gives 25; when the server sends no length,
                        // getContentLength is -1 and the result is negative.
                        count += numread;
                        // 计算进度条位置
                        int current = (int) (((float) count / length) * 100);
                        // 更新进度
                        if (current != UpdateApkService.this.progress) {
                            UpdateApkService.this.progress = current;
                            mHandler.sendEmptyMessage(DOWNLOAD);
                        }
                        // A read of zero or less ends the download and sends DOWNLOAD_FINISH,
                        // whose handler installs the APK and stops the service.
                        if (numread <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 取消更新时停止下载
                    fos.close();
                    is.close();

                }
            } catch (MalformedURLException e) {
                // Either failure cancels notification 1 and stops the service without attempting
                // an install.
                e.printStackTrace();
                // 取消通知

                if (mNotificationManager != null) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(1);
                }
                stopSelf();
            } catch (IOException e) {
                e.printStackTrace();

                // 取消通知

                if (mNotificationManager != null) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(1);
                }
                stopSelf();
            }

        }
    }

    @Override
    public void onDestroy() {

        // 取消通知

        if (mNotificationManager != null) {
            // Covers stops that skip both the finish and error paths, removing the progress
            // notification by its id 1.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(1);
        }
        super.onDestroy();
    }

}
