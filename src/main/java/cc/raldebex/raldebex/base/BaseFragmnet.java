/*
 * Base for the app's fragments. onCreateView inflates the subclass's layout and runs a fixed chain
 * of init hooks. The fragment also serves as a NetDisposableInterface: it holds a
 * CompositeDisposable for network work, shows toasts and handles an expired login. The composite
 * is disposed in onDetach and replaced in onAttach, so subscriptions added between those calls are
 * dropped. A single LoadDialog reference is kept so that showDialog and cancelDialog pair up.
 */
package cc.raldebex.raldebex.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cc.raldebex.raldebex.application.MainApplication;
import cc.raldebex.raldebex.dialog.LoadDialog;
import cc.raldebex.raldebex.net.NetDisposableInterface;
import cc.raldebex.raldebex.util.sp.SPUserDate;
import cc.raldebex.raldebex.util.sp.SPUtils;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseFragmnet extends Fragment implements NetDisposableInterface {
    /**
     * This field is public and is replaced on attach, so callers should fetch it through
     * getCompositeDisposable each time rather than keep a reference across a detach.
     */
    public CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    protected LoadDialog mLoadDialog;
    protected Activity mContext;
    protected MainApplication mMainApplication;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不调用super，不保存Fragment状态
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root element's layout_ attributes are not
        // resolved against container.
        View view = inflater.inflate(getLayoutId(), null);
        init(view);
        return view;
    }

    /**
     * 设置布局
     */
    public abstract int getLayoutId();

    /**
     * Order matters here. initView runs before initFragment, so on first creation mContext and
     * mMainApplication are still null inside initView. Listeners are set after initDate and before
     * initViewDate.
     */
    public void init(View v) {
        initView(v);
        initFragment(v);
        initDate();
        initListener();
        initViewDate(v);
    }

    /**
     * 初始化View
     *
     * @param rootView
     */
    public abstract void initView(View rootView);

    /**
     * 初始化Fragment,绑定mContext,mMainApplication;
     *
     * @param rootView
     */
    public void initFragment(View rootView) {
        mContext = getActivity();
        mMainApplication = (MainApplication) mContext.getApplication();
    }

    /**
     * 初始化一些不在网络的数据
     */
    public abstract void initDate();

    public void initListener() {
    }

    /**
     * 初始化一些View数据，滑动Item，图片之类的
     */
    public abstract void initViewDate(View view);

    /**
     * A fragment attached again after onDetach gets a new composite, as a disposed one disposes
     * anything added to it at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mCompositeDisposable.isDisposed()) {
            mCompositeDisposable = new CompositeDisposable();
        }
    }

    /**
     * Requests made after the fragment is detached are disposed at once.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (!mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.dispose();
        }
    }

    @Override
    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(String text, int duration) {
        Toast.makeText(getActivity(), text, duration).show();
    }

    /**
     * Cancels the dialog and forgets it, so a second call, or a call with no dialog shown, does
     * nothing.
     */
    public void cancelDialog() {
        if (null != mLoadDialog) {
            mLoadDialog.cancel();
            mLoadDialog = null;
        }
    }

    public void showDialog(String alert) {
        showDialog(alert, null);
    }

    /**
     * dialog may be null. Whatever LoadDialog.showDialog returns is stored so cancelDialog can
     * close it later.
     */
    public void showDialog(String alert, LoadDialog dialog) {
        mLoadDialog = LoadDialog.showDialog(getActivity(), alert, dialog);
    }

    public boolean showLoginDialog() {
        return SPUserDate.showLoginDialog(getActivity());
    }

    @Override
    public void showLogonExpires() {
        // Login data is cleared even when the fragment has no activity any more. Only the UI steps
        // below are skipped.
        // 判断是否有了三方登录
        int authType = SPUtils.instance().getInt("userAuth", 0);
        SPUserDate.clearLogin();
        if(getActivity() == null){
            return;
        }
        // authType was read before clearLogin. A value of 0 means no third-party sign-in. Any
        // other value is used as an ordinal into SHARE_MEDIA.values(), so it has to stay below
        // that array's length.
        if (authType != 0) {
            UMShareAPI.get(getActivity()).deleteOauth(getActivity(), SHARE_MEDIA.values()[authType], null);
        }
        SPUserDate.showOutLogin(getActivity());
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }


}
