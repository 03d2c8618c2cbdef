/*
 * Opens a page given by the "url" extra, titled by the "title" extra, and lets its scripts call
 * three native bridges: adding a doctor, sending a registration, and opening the dialer. onCreate
 * configures the WebView and starts the load before it attaches the routing client, which keeps
 * same-host links in the view, sends other links out, and holds back network images until each
 * page finishes. The two request bridges act as listeners for the LandaviaApi calls they make and
 * report the outcome with toasts.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.Registration;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:绿色通道
 * @Type: WebViewGreenDoctor
 */
@SuppressLint("JavascriptInterface")
public class WebViewGreenDoctor extends SwipeBackActivity implements
        onBackListener {
    private WebView mWebView;
    private LinearLayout loadingLayout;

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mydoctor);
        // Page address and toolbar title come from the starting intent.
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        // Shown before the load and hidden only in onPageFinished.
        loadingLayout.setVisibility(View.VISIBLE);
        mWebView = (WebView) findViewById(R.id.mydtwebview);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The names android, android1 and JsCallPhone are how page script reaches these objects.
        mWebView.addJavascriptInterface(new JavaScriptinterface(
                WebViewGreenDoctor.this), "android");
        mWebView.addJavascriptInterface(new JavaScriptinterface1(
                WebViewGreenDoctor.this), "android1");
        mWebView.addJavascriptInterface(new JsCallPhone(WebViewGreenDoctor.this),
                "JsCallPhone");
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The load is issued here, before the cache mode, user agent and routing client below are
        // set.
        mWebView.loadUrl(url);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings()
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // 获取设置的默认UA
        String USER_AGENT_STRING = mWebView.getSettings().getUserAgentString()
                + " Rong/2.0";
        // Appends a fixed token to the default user agent for every request from this view.
        mWebView.getSettings().setUserAgentString(USER_AGENT_STRING);
        mWebView.getSettings().setSupportZoom(false);
        // 设置支持插件
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本站的链接在此打开，外部站点交给浏览器，不能调用本页的js接口
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                    // Same-host links are reloaded here through loadUrl; the method always returns
                    // true, so the WebView never follows a link on its own.
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 页面加载完成前先不加载网络图片
                mWebView.getSettings().setBlockNetworkImage(true);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Images stay blocked from onPageStarted until here, so text and layout appear
                // first and network images load once the page has finished; the loading layout is
                // hidden at the same time.
                mWebView.getSettings().setBlockNetworkImage(false);
                loadingLayout.setVisibility(View.GONE);
            }
        });
        ToolBar appName = (ToolBar) findViewById(R.id.mydthead);
        // Concatenating with "" turns a missing title into the text "null" instead of passing
        // null.
        appName.setTitle(title + "");
        // 返回按钮
        appName.setBackListener(this);
    }

    @Override
    public void onToolbarBackClick() {
        // The toolbar button always closes the screen, unlike the hardware back key, which walks
        // page history first.
        UserApplication.getInstance().finishActivity(WebViewGreenDoctor.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Steps back in page history while possible, then defers to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * @Description:WebView添加javaScript支持
     */
    public class JavaScriptinterface implements NetworkListener {
        private Context mContext;

        public JavaScriptinterface(Context c) {
            mContext = c;
        }

        /**
         * @Description:添加医生
         * @param toast
         */
        @JavascriptInterface
        public void showToast(String toast) {
            JSONObject jsonObject;
            try {
                // Code "1" in the status object shows status.msg; any other code sends
                // status.doctorId with addDoctor, whose outcome returns to this object's
                // onComplete or onError. Malformed JSON or a missing key is only logged.
                jsonObject = new JSONObject(toast);
                JSONObject status = (JSONObject) jsonObject.get("status");
                String code = status.getString("code");
                if ("1".equals(code)) {
                    Toast.makeText(mContext, status.getString("msg"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String doctorid = status.getString("doctorId");
                    // Request id 0; the callbacks here do not look at it.
                    LandaviaApi.addDoctor(0, this, doctorid);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int requestID, int state, String errorInfo) {
            Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDao(int requestID, JSONObject response) {

        }

        @Override
        public void onComplete(int requestID) {
            // Fixed success text once the add request completes; the response body in onDao is not
            // read.
            Toast.makeText(mContext, "恭喜,添加医生成功!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Bridge exposed as "android1"; it listens for the userRegistration request it starts.
     */
    public class JavaScriptinterface1 implements NetworkListener {
        private Context mContext;
        /**
         * Replaced on every call by the most recently parsed data object.
         */
        private Registration registration;

        public JavaScriptinterface1(Context c) {
            mContext = c;
        }

        /**
         * @Description:预约挂号
         * @param toast
         */
        @JavascriptInterface
        public void guaHao(String toast) {
            try {
                // Code "1" shows status.msg; otherwise the data object is mapped to Registration
                // with Gson, and its doctor, hospital, department and treat_time values go to
                // userRegistration.
                JSONObject json = new JSONObject(toast);
                JSONObject status = (JSONObject) json.get("status");
                String code = status.getString("code");
                if ("1".equals(code)) {
                    Toast.makeText(mContext, status.getString("msg"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject data = (JSONObject) json.get("data");
                    Gson gson = new Gson();
                    registration = gson.fromJson(data.toString(),
                            Registration.class);

                    LandaviaApi.userRegistration(0, this,
                            registration.getDoctor_Id(),
                            registration.getHospital_Id(),
                            registration.getDepartment_Id(),
                            registration.getTreat_time());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int requestID, int state, String errorInfo) {
            Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDao(int requestID, JSONObject response) {

        }

        @Override
        public void onComplete(int requestID) {
            // Fixed success text once the registration request completes.
            Toast.makeText(mContext, "恭喜,您已成功挂号!", Toast.LENGTH_SHORT).show();
        }
    }

    /** 拨打电话 */
    public class JsCallPhone {
        private Context mContext;

        public JsCallPhone(Context c) {
            mContext = c;
        }

        /**
         * Runs on a WebView thread when page script calls JsCallPhone.callPhone.
         */
        @JavascriptInterface
        public void callPhone(String phoneNumber) {
            Intent phoneIntent = new Intent();
            // ACTION_DIAL shows the number in the dialer without placing the call; the string is
            // appended to "tel:" unchanged.
            phoneIntent.setAction("android.intent.action.DIAL");
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(phoneIntent);

        }
    }
}
