/*
 * createView builds either a Tencent X5 WebView or a platform android.webkit.WebView, depending on
 * its flag, and gives both the same settings, the same callback forwarding and the same androidJs
 * bridge. Every forwarded callback, including the bridge's fullscreen call, reads the onWebListner
 * field when the event happens rather than when the view is built. So setOnWebListner may be
 * called before or after createView, and replacing the listener redirects events from views
 * already created. While the field is null, events are dropped. One listener serves every view
 * made by the same instance.
 */
package cc.raldebex.raldebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Builds a configured X5 or system WebView whose events go to the listener set at the time they
 * happen. Pages can call androidJs.fullscreen().
 */
public class WebViewUtil {

    /**
     * Shared by all views this instance created and by their bridges; null means events are
     * ignored.
     */
    OnWebListner onWebListner;

    /**
     * Returns View because the X5 and platform WebView classes share no closer common type;
     * callers cast if they need WebView methods.
     */
    public View createView(Context context, boolean isX5) {
        if (isX5) {
            WebView webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Wide viewport plus overview mode lays the page out at the width its viewport meta
            // asks for, then zooms out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // Lets page media start playing without a user tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (onWebListner != null) onWebListner.onReceivedTitle(title);
                }

                // Only the full-screen view reaches the listener; its end is signalled separately
                // through onHideCustomView.
                @Override
                public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                    if (onWebListner != null) onWebListner.onShowCustomView(view);
                }

                @Override
                public void onHideCustomView() {
                    if (onWebListner != null) onWebListner.onHideCustomView();
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (onWebListner != null) onWebListner.onProgressChanged(progress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (onWebListner != null) onWebListner.onPageStarted(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Passes the WebView itself, typed as View, so one listener can handle pages
                    // from either engine.
                    if (onWebListner != null) onWebListner.onPageFinished(view, url);
                }
            });
            // A new bridge object per view; each one is an inner instance and reaches the same
            // listener field.
            webView.addJavascriptInterface(new JsBridge(), "androidJs");
            return webView;
        }
        // Platform branch: these are the same settings and forwarding as the X5 branch but on
        // android.webkit types, so the two branches share no code and must be changed together.
        android.webkit.WebView webView = new android.webkit.WebView(context);
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                if (onWebListner != null) onWebListner.onReceivedTitle(title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (onWebListner != null) onWebListner.onShowCustomView(view);
            }

            @Override
            public void onHideCustomView() {
                if (onWebListner != null) onWebListner.onHideCustomView();
            }

            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress) {
                if (onWebListner != null) onWebListner.onProgressChanged(progress);
            }
        });
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                if (onWebListner != null) onWebListner.onPageStarted(url);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                if (onWebListner != null) onWebListner.onPageFinished(view, url);
            }
        });
        webView.addJavascriptInterface(new JsBridge(), "androidJs");
        return webView;
    }

    /**
     * Safe to call after createView, since every callback reads this field at the time of the
     * event.
     */
    public void setOnWebListner(OnWebListner onWebListner) {
        this.onWebListner = onWebListner;
    }

    public class JsBridge {
        // Called by the page script on a background thread; the listener runs on the main thread.
        @JavascriptInterface
        public void fullscreen() {
            // fullscreen() returns to the page at once; the null check and the listener call
            // happen later, when the main looper runs the posted Runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onWebListner != null) onWebListner.fullscreen();
                }
            });
        }
    }

    /**
     * Each method mirrors one engine callback with the engine-specific types removed, so callers
     * don't depend on X5 or platform classes.
     */
    public interface OnWebListner {
        void onReceivedTitle(String title);

        void onShowCustomView(View view);

        void onHideCustomView();

        void onProgressChanged(int progress);

        void onPageStarted(String url);

        void onPageFinished(View webView, String url);

        void fullscreen();
    }
}
