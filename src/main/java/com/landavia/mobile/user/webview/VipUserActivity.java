/*
 * Shows a page for the current user, built from a fixed base address plus the user id, in a
 * WebView with a phone-dialing bridge. init configures the view, installs showMyWebView and starts
 * the load; showMyWebView toggles the loading layout around each page and keeps same-host links
 * inside the view. The toolbar back button and the hardware back key both step through page
 * history before the screen closes.
 */
package com.landavia.mobile.user.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * @Description:新联会员
 * @Type: VipUserActivity
 */
@SuppressLint("JavascriptInterface")
public class VipUserActivity extends SwipeBackActivity implements onBackListener {

    private WebView mWebView;
    private LinearLayout loadingLayout;

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vip_user);
        // All view setup lives in init, which takes the bundle so it can restore history.
        init(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void init(Bundle savedInstanceState) {
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        mWebView = (WebView) findViewById(R.id.webview_vip);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebChromeClient(new WebChromeClient());
        // Page script reaches the dialer bridge as JsCallPhone.callPhone(number).
        mWebView.addJavascriptInterface(new JsCallPhone(VipUserActivity.this),
                "JsCallPhone");
        // 设置支持JavaScript脚本
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Every load bypasses the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings()
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setSupportZoom(false);
        // 设置支持插件
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new showMyWebView());
        // The user id is appended as the userID query value, so the request for user 42 ends in
        // userID=42.
        mWebView.loadUrl("https://api.portal.example/api.php/vip?userID="
                + User.getId());
        if (savedInstanceState != null) {
            // Restores page history when a saved bundle is passed in.
            mWebView.restoreState(savedInstanceState);
        }

        ToolBar appName = (ToolBar) findViewById(R.id.mhead_vip);
        appName.setTitle("新联会员");
        // 返回按钮
        appName.setBackListener(this);
    }

    /** 返回键 */
    @Override
    public void onToolbarBackClick() {
        // Steps back in page history while possible; at the first page it closes the screen
        // through UserApplication.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            UserApplication.getInstance().finishActivity(VipUserActivity.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same history-first rule and defers to the default
        // handling at the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /** 拨打电话 */
    public class JsCallPhone {
        private Context mContext;

        public JsCallPhone(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void callPhone(String phoneNumber) {
            Intent phoneIntent = new Intent();
            phoneIntent.setAction("android.intent.action.DIAL");
            // Opens the dialer with the number filled in, appended to "tel:" unchanged; no call is
            // placed without the user.
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(phoneIntent);

        }
    }

    // 页面加载期间显示加载提示
    public class showMyWebView extends WebViewClient {
        // 本站的链接在此打开，外部站点交给浏览器，不能调用本页的js接口
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load same-host links itself. A link such as tel:
            // has no host, so it differs from the page's host and is sent to an external app and
            // consumed with true.
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden on every finish and shown again by onPageStarted, so the layout follows each
            // navigation.
            loadingLayout.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingLayout.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

    }
}
