/*
 * Shows a launch view first and, once it reports that it has finished, swaps it for a panel with a
 * privacy policy page, a consent checkbox and two buttons. The page is loaded from the app's
 * assets into a WebView. Cancel just closes the screen. Confirm works only when the checkbox is
 * ticked; it then records that the app has been launched and hands over to the login screen with
 * automatic login requested. The back key is swallowed throughout, so the user must leave through
 * one of the buttons.
 */
package cn.fentelin.udrive.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.widgets.viewgroups.ViewGroupLauncher;

import com.githang.statusbar.StatusBarCompat;

public class ActivityGuide extends BaseActivity implements
    ViewGroupLauncher.onLaunchListener, View.OnClickListener {

    public static final String TAG = "ActivityGuide";
    /**
     * Launch view from the layout; onCreate registers this activity as its listener, and that
     * listener call is what later triggers onLaunch.
     */
    ViewGroupLauncher launcher;

    private WebView webView;

    //是否已经同意隐私政策
    private AppCompatCheckBox mAppCompatCheckBox;

    private LinearLayout mLlWeb;
    private Button mBtnCancle;
    private Button mBtnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the flag is already false while the base class's
        // onCreate runs; this screen then sets its own white status bar a few lines below.
        isinitStatusBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.white), false);
        this.launcher = (ViewGroupLauncher)this.findViewById(R.id.vgl);
        this.launcher.setOnLaunchListener(this);
    }

    private void initView() {
        mLlWeb = findViewById(R.id.ll_web);
        mBtnCancle = findViewById(R.id.btn_cancel);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mAppCompatCheckBox = findViewById(R.id.check_box);
        mBtnCancle.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);

        //隐私政策
        webView = findViewById(R.id.webView);
        // Both clients are installed before the loadUrl call at the end of this method, so they
        // already handle the very first page load.
        webView.setWebViewClient(new ExampleWebViewClient());
        webView.setWebChromeClient(new ExampleWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Application cache capped at 1024*1024*8 = 8,388,608 bytes (8 MB) and kept in the app's
        // cache directory set just below.
        webSettings.setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        //加载隐私政策页面
        String filename = nameForLocale();
        webView.loadUrl("file:///android_asset/"+filename);
    }

    @Override
    public void onLaunch() {
        // Hides the launch view and reveals the policy panel; no other code in this class makes
        // the panel visible.
        this.launcher.setVisibility(View.GONE);
        mLlWeb.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so it never reaches the default handling
            // that would close the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_confirm:
                if (mAppCompatCheckBox.isChecked()) {
                    // 开启登录Activity
                    Configurations.setLaunched(this);
                    Intent intent = new Intent(ActivityGuide.this, ActivityLogin.class);
                    intent.putExtra("AUTO_LOGIN", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // 关闭Activity
                    finish();
                } else {
                    // Without consent the screen stays as it is, and a short toast only asks the
                    // user to read and tick the agreement.
                    ToastUtils.showIsShort("请阅读，勾选用户隐私协议");
                }
                break;
        }
    }


    private class ExampleWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load rather than letting it proceed.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page opens is loaded in this same WebView; returning true tells the
            // WebView that the request was handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){

            super.onPageFinished(view,url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted( view, url, favicon);
            Log.e(TAG,"onPageStarted onPageStarted");

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource( view, url);
            Log.e(TAG,"onLoadResource onLoadResource");
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible( view, url);
            Log.e(TAG,"onPageCommitVisible onPageCommitVisible");
        }
    }

    private class ExampleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged( view, newProgress);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the WebView's cache, including files on disk, when the activity is destroyed.
        webView.clearCache(true);
    }

    /**
     * Returns one fixed asset file name; the locale plays no part in the result.
     */
    private String nameForLocale(){
        return "unascloud_privacy.html";
    }
}
