package cc.raldebex.raldebex.fragment;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseFragmnet;
import cc.raldebex.raldebex.view.ErrorViewUtil;

public class WebFragment extends BaseFragmnet {
    WebView wvDetails;
    ErrorViewUtil mErrorViewUtil;//错误提示工具类
    String url;
    boolean isMove;
    // Set when the page itself fails to load, so the end of that load keeps the error shown.
    boolean isError;

    @Override
    public void initView(View view) {

        wvDetails = view.findViewById(R.id.wvDetails);
        mErrorViewUtil = new ErrorViewUtil(getActivity(), view.findViewById(R.id.errorLayout));
        mErrorViewUtil.isShowReload(false);
    }

    @Override
    public void initDate() {
        if (getArguments() != null) {
            url = getArguments().getString("url");
            // isMove defaults to true when the argument is absent. Without any arguments, url
            // stays null.
            isMove = getArguments().getBoolean("isMove", true);
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });
    }

    @Override
    public void initViewDate(View view) {
        // Settings and clients are installed before the first load so that load already uses them.
        initWebView();
        loadUrl();
    }

    public void loadUrl() {
        // Without a url, the no-data error is shown and nothing is loaded.
        if (url == null) {
            mErrorViewUtil.showError(getResources().getString(R.string.no_data));
            return;
        }
        //继续加载
        isError = false;
        mErrorViewUtil.showLoadding();
        wvDetails.loadUrl(url);
    }

    /**
     * 初始化webView
     */
    public void initWebView() {
        WebSettings webSettings = wvDetails.getSettings();
        //如果访问的页面中有Javascript，则WebView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否使用应用缓存API
        webSettings.setAppCacheEnabled(false);
        wvDetails.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The callback can arrive after the fragment is detached, when getActivity returns
                // null and resources are unavailable. A failed picture or script leaves the page.
                if (getActivity() != null && request.isForMainFrame()) {
                    isError = true;
                    mErrorViewUtil.showError(getActivity().getResources().getString(R.string.no_data));
                }

            }
        });
        wvDetails.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mErrorViewUtil != null && !isError) {
                    // Only full progress closes the overlay. Every lower value shows loading
                    // again; an error of the page itself stays until the next load.
                    if (newProgress == 100) {
                        mErrorViewUtil.close();//关闭提示
                    } else {
                        mErrorViewUtil.showLoadding();//显示加载中提示
                    }
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web;
    }
}
