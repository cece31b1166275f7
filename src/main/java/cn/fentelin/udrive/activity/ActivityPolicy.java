/*
 * Shows the privacy policy by loading a bundled HTML asset into a WebView with JavaScript, DOM
 * storage and an 8 MB app cache enabled. The action bar gets a custom title and a back icon that
 * finishes the activity. Links open inside the same WebView, and loads that hit an SSL error are
 * cancelled. When the activity is destroyed, the WebView cache, including its disk files, is
 * cleared.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * 隐私政策页面
 */
public class ActivityPolicy extends BaseActivity {
    public static final String TAG = "ActivityPolicy";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View actionbar_layout = LayoutInflater.from(this).inflate(R.layout.action_bar_declare, new FrameLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionbar_layout);
            TextView title = actionbar_layout.findViewById(R.id.tv_title);
            title.setText("隐私政策");
            ImageView iv_back = actionbar_layout.findViewById(R.id.action_bar_declare_iv_back);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initViews() {
        findViewById(R.id.tv_title).setVisibility(View.GONE);
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new ExampleWebViewClient());
        webView.setWebChromeClient(new ExampleWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 is 8,388,608 bytes, and the cache files go into the app's cache
        // directory set on the next lines.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        String asset = nameForLocale();

        webView.loadUrl("file:///android_asset/" + asset);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true also removes the cached files on disk, not only the in-memory cache.
        webView.clearCache(true);
    }

    private class ExampleWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load of any page whose certificate fails validation, so that
            // page is not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true keeps the system from
            // handling the URL itself.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e(TAG, "onPageStarted onPageStarted");
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.e(TAG, "onLoadResource onLoadResource");
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Log.e(TAG, "onPageCommitVisible onPageCommitVisible");
        }
    }

    private class ExampleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
        }
    }

    private String nameForLocale() {
        // Always returns the same asset name; the device locale is never consulted.
        String name = "unascloud_privacy.html";
        return name;
    }
}
