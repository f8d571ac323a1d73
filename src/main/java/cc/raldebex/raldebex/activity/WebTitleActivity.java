/*
 * Opens the page from the "url" extra in a WebView under a title bar, using the "title" extra or,
 * when that is null, the page's own title. JavaScript is on and a bridge named androidJs exposes
 * the app version. The WebViewClient and WebChromeClient share isError: a failure of the page
 * itself sets it, and progress updates then stop touching the error view until the retry click
 * clears it and reloads.
 */
package cc.raldebex.raldebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.base.BaseTitleActivity;
import cc.raldebex.raldebex.view.ErrorViewUtil;

/**
 * 包含标题栏的Web
 */

public class WebTitleActivity extends BaseTitleActivity {

    WebView wvData;

    String url;
    String title;

    ErrorViewUtil mErrorViewUtil;
    // Set when the page itself fails to load, so the end of that load keeps the error shown.
    boolean isError;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_web_title;
    }

    @Override
    protected void initView() {
        wvData = findViewById(R.id.wvData);
        mErrorViewUtil = new ErrorViewUtil(this, findViewById(R.id.errorLayout));
    }

    @Override
    protected void initDate() {

    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    @Override
    protected void initListener() {
        super.initListener();
        mErrorViewUtil.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before reloading so progress updates can show the loading view again.
                isError = false;
                wvData.loadUrl(url);
            }
        });
    }

    @Override
    protected void initViewDate() {
        // A null title leaves the bar empty until onReceivedTitle supplies the page title.
        setTitleDate(title);
        initWebView();
        wvData.loadUrl(url);
    }

    public void initWebView() {
        WebSettings settings = wvData.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(false);
        // Pages reach the bridge as window.androidJs; only its @JavascriptInterface methods are
        // callable from script.
        wvData.addJavascriptInterface(new JSInterface(), "androidJs");
        wvData.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload also fires for sub-resource failures; only a failed page shows the
                // error view.
                if (request.isForMainFrame()) {
                    isError = true;
                    mErrorViewUtil.showError(getResources().getString(R.string.data_net_error));
                }
            }
        });
        wvData.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mErrorViewUtil == null || isError) {
                    return;
                }
                // The loading view stays up until progress reaches 100, then closes; an error of
                // the page itself stays until the retry.
                if (newProgress == 100) {
                    mErrorViewUtil.close();
                } else {
                    mErrorViewUtil.showLoadding();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String receivedTitle) {
                super.onReceivedTitle(view, receivedTitle);
                // An explicit title from the intent always wins over the page's title.
                if (title == null) {
                    setTitleDate(receivedTitle);
                }
            }
        });
    }

    /**
     * JS方法
     */
    class JSInterface {

        @JavascriptInterface
        public String getAppVersion() {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pass a null title to let the page's own title fill the bar.
     */
    public static void startAction(Context context, String url, String title) {
        Intent intent = new Intent(context, WebTitleActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

}
