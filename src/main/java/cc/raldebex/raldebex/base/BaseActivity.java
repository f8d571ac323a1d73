/*
 * Base for the app's screens: it fixes the start-up order, registers each activity with the
 * application's activity list, and provides toasts, a loading dialog and session-expiry handling.
 * onCreate sets the layout from getLayoutID, registers the activity, then runs init. init calls
 * the subclass hooks in a fixed sequence, so later hooks can rely on work done by earlier ones. Rx
 * subscriptions collected in mCompositeDisposable are exposed through getCompositeDisposable. They
 * are disposed in onDestroy, along with unregistering the activity.
 */
package cc.raldebex.raldebex.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.application.MainApplication;
import cc.raldebex.raldebex.dialog.LoadDialog;
import cc.raldebex.raldebex.net.NetDisposableInterface;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;
import cc.raldebex.raldebex.view.MoveFragmeLayout;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseActivity extends FragmentActivity implements NetDisposableInterface {
    public MainApplication mMainApplication;
    /**
     * Created with the activity and disposed in onDestroy; RxJava disposes at once anything added
     * to it after that.
     */
    public CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    protected abstract int getLayoutID();

    protected abstract void initView();

    protected abstract void initDate();

    protected void initListener(){};

    protected void initIntent(Intent intent){};

    protected abstract void initViewDate();

    /**
     * True between onResume and onPause.
     */
    protected boolean isShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before init, so findViewById in the hooks finds the layout's
        // views.
        this.setContentView(getLayoutID());
        mMainApplication = (MainApplication) getApplication();
        mMainApplication.addActivity(BaseActivity.this);
        init();
    }

    /**
     * Runs initView, initIntent with the launching intent, initDate, initListener, then
     * initViewDate. A subclass that overrides init must keep this order or call super.
     */
    protected void init(){
        this.initView();
        this.initIntent(getIntent());
        this.initDate();
        this.initListener();
        this.initViewDate();
        // Posting to the decor view runs initViewSC on the main thread after the current work,
        // including the rest of onCreate, has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                initViewSC();
            }
        });

        // Layouts without a view with id move_layout skip the swipe-to-close behavior.
        MoveFragmeLayout moveLayout = findViewById(R.id.move_layout);
        if (moveLayout!=null) {
            moveLayout.setOnMoveClose(new MoveFragmeLayout.OnMoveClose() {
                @Override
                public void close() {
                    BaseActivity.this.finish();
                    // Uses anim_activity_close for the exit and no animation for the screen
                    // revealed underneath.
                    BaseActivity.this.overridePendingTransition(0, R.anim.anim_activity_close);
                }
            });
        }

    }

    public void initViewSC(){

    }

    public void initStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            View decorView = getWindow().getDecorView();
            // Sets the whole visibility value to the light-status-bar flag alone, which gives dark
            // status bar icons on API 23 and above.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onDestroy() {
        // The activity is unregistered before super.onDestroy; the disposable is then disposed
        // unless it already was.
        mMainApplication.removeActivity(BaseActivity.this);
        super.onDestroy();
        if (!mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        isShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        isShowing = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void showToast(String message){
        showToast(message,Toast.LENGTH_SHORT);
    }

    public void showToast(String message,int time){
        Toast.makeText(BaseActivity.this,message,time).show();
    }

    protected LoadDialog mLoadDialog;

    public void cancelDialog(){
        // Does nothing when no dialog is held, and clearing the field lets showDialog store a
        // fresh one.
        if (mLoadDialog!=null){
            mLoadDialog.cancel();
            mLoadDialog = null;
        }
    }

    public void showDialog(String message){
        showDialog(message,null);
    }

    public void showDialog(String message,LoadDialog dialog){
        // The dialog LoadDialog.showDialog returns is kept so cancelDialog can close it later.
        mLoadDialog  = LoadDialog.showDialog(this, message,dialog);
    }

    public boolean showLoginDialog(){
        return SPUserDate.showLoginDialog(this);
    }

    @Override
    public void showLogonExpires() {
        // Same logout steps as the settings screen: read the stored login type and clear the
        // login. If the type is non-zero, revoke the SHARE_MEDIA authorization whose ordinal it
        // is. Then show the logged-out prompt.
        int type = SPUtils.instance().getInt("userAuth", 0);
        SPUserDate.clearLogin();
        if (type != 0) {
            UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.values()[type], null);
        }
        SPUserDate.showOutLogin(this);
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

}
