/*
 * Hosts a web page whose address is fetched from the server and lets that page call back into
 * native code. onCreate configures the WebView, registers three script bridges and a URL-routing
 * client, then fires two requests. onDao stores each parsed response, and onComplete loads the
 * page once the center URL is known, so the load depends on onDao having run first for that
 * request. launchApp may later swap in a second client that sends .apk links to UpdateService and
 * passes every other link to the first client, kept in mClient.
 */
package com.landavia.mobile.user.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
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
import com.landavia.mobile.user.login.UpdateService;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.CenterUrlModel;
import com.landavia.mobile.user.models.Registration;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class IntroduceActivity extends SwipeBackActivity implements
        NetworkListener, onBackListener {
    /**
     * Request ids passed to LandaviaApi; onDao and onComplete switch on them to tell the two
     * responses apart.
     */
    private static final int NETWORK_GET_INTRODUCE_URL = 1;
    private static final int NETWORK_GET_JKDX_URL = 2;
    private WebView mWebView;
    private LinearLayout loadingLayout;
    /**
     * Set by onDao for NETWORK_GET_INTRODUCE_URL and read in onComplete to build the page address.
     */
    private CenterUrlModel model;
    /**
     * Download-page address from the second request; launchApp loads it when the target package is
     * not installed.
     */
    private String jkdxUrl;
    /**
     * Kept so the client installed by launchApp can forward non-.apk links back to this routing
     * logic.
     */
    private WebViewClient mClient;

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing along with the activity.
        mWebView.onPause();

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.buying);

        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        mWebView = (WebView) findViewById(R.id.webview);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Each bridge is reachable from page script under the given name, e.g.
        // android.showToast(json), android1.guaHao(json) or JsCallPhone.callPhone(number).
        mWebView.addJavascriptInterface(new JavaScriptinterface(
                IntroduceActivity.this), "android");
        mWebView.addJavascriptInterface(new JavaScriptinterface1(
                IntroduceActivity.this), "android1");
        mWebView.addJavascriptInterface(new JsCallPhone(IntroduceActivity.this),
                "JsCallPhone");
        mWebView.setWebViewClient(mClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Exact string matches; the same URL with any extra path or query falls through to
                // the host comparison below.
                if (url.equals("health://tv.12320")) {
                    UserApplication.getInstance().finishActivity(
                            IntroduceActivity.this);
                } else if (url.equals("forum://com.jkdx")) {
                    if ("portal.example".equals("portal.example")) {
                        // Starts the forum package if it is installed; otherwise launchApp loads
                        // jkdxUrl and watches for the .apk link.
                        launchApp(UserApplication.getInstance(),
                                "com.landavia.mobile.forum",
                                "http://mobile.portal.example/android/forum/forumapp.apk");
                    } else {
                        launchApp(UserApplication.getInstance(),
                                "com.landavia.mobile.forum",
                                " http://mobile.mirror.example/android/forum/forumapp.apk");
                    }

                } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                    // A link whose host equals the current page's host, as parsed by Uri.getHost,
                    // is loaded in this view and keeps access to the bridges.
                    view.loadUrl(url);
                } else {
                    // 外部站点交给浏览器打开，不能调用本页的js接口
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Always consumes the navigation, so the WebView never follows a link by itself;
                // same-host pages load only through the explicit loadUrl above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading layout made visible at the end of onCreate as soon as a page
                // finishes.
                loadingLayout.setVisibility(View.GONE);
            }
        });

        // LOAD_NO_CACHE sends every load to the network instead of the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings()
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // 获取设置的默认UA
        String USER_AGENT_STRING = mWebView.getSettings().getUserAgentString()
                + " Rong/2.0";
        // Appends a fixed token to the default user agent, so every request from this view carries
        // it.
        mWebView.getSettings().setUserAgentString(USER_AGENT_STRING);
        mWebView.getSettings().setSupportZoom(false);
        // 设置支持插件
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Downloads are not handled in the app; MyWebViewDownLoadListener passes the URL to an
        // external viewer.
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());

        if (savedInstanceState != null) {
            // Restores page history when the system passes in a saved bundle.
            mWebView.restoreState(savedInstanceState);
        }

        ToolBar appName = (ToolBar) findViewById(R.id.mhead);
        appName.setTitle("新联官网");
        // 返回按钮
        appName.setBackListener(this);
        loadingLayout.setVisibility(View.VISIBLE);
        // Both requests report to this activity's onDao and onComplete; only the first leads to a
        // page load, and only after it completes.
        LandaviaApi.getSunCenterInfo(NETWORK_GET_INTRODUCE_URL, this);
        LandaviaApi.getJKDXURL(NETWORK_GET_JKDX_URL, this);
    }

    @Override
    public void onDao(int requestId, JSONObject response) {
        // Parses each response as it arrives; ids not listed here are ignored.
        switch (requestId) {
            case NETWORK_GET_INTRODUCE_URL:
                model = JsonToModel.getSunCenterInfo(response);
                break;
            case NETWORK_GET_JKDX_URL:
                try {
                    // Expects {"data":{"url":...}}; optString yields "" when url is absent, while
                    // a missing data object throws, is logged, and leaves jkdxUrl unchanged.
                    jkdxUrl = response.getJSONObject("data").optString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key walks page history first and falls through to the default
        // handling, which closes the screen, at the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onComplete(int requestId) {
        switch (requestId) {
            case NETWORK_GET_INTRODUCE_URL:
                // The user id is appended to the center base URL; for a base B and user id 42 this
                // loads B/homepage/webview/id/42.
                String url = model.getSunCenterUrl() + "/homepage/webview/id/"
                        + User.getId();
                mWebView.loadUrl(url);
                break;

            default:
                break;
        }
    }

    /**
     * Bridge exposed as "android"; it is also the listener for the request it starts, so its own
     * callbacks report that request's outcome.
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
                // Expects a status object: code "1" shows status.msg, and any other code reads
                // status.doctorId and sends it with addDoctor. Malformed JSON or a missing key is
                // only logged and nothing is shown.
                jsonObject = new JSONObject(toast);
                JSONObject status = (JSONObject) jsonObject.get("status");
                String code = status.getString("code");
                if ("1".equals(code)) {
                    Toast.makeText(mContext, status.getString("msg"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String doctorid = status.getString("doctorId");
                    // Request id 0; the callbacks below do not look at it.
                    LandaviaApi.addDoctor(0, this, doctorid);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int requestID, int state, String errorInfo) {
            // Shows the error text reported for the add request.
            Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDao(int requestID, JSONObject response) {

        }

        @Override
        public void onComplete(int requestID) {
            // Fixed success text once the add request completes; onDao ignores the response body.
            Toast.makeText(mContext, "恭喜,添加医生成功!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Bridge exposed as "android1"; like JavaScriptinterface, it listens for the request it
     * starts.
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
                // Same status rule: code "1" shows status.msg; otherwise the data object is mapped
                // onto Registration by Gson and its doctor, hospital, department and treat_time
                // values are sent with userRegistration.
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
            Toast.makeText(mContext, "恭喜,您已成功挂号!", Toast.LENGTH_SHORT).show();
        }
    }

    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Any download the page starts is handed to whichever app handles ACTION_VIEW for that
            // URL.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /** 拨打电话 */
    public class JsCallPhone {
        private Context mContext;

        public JsCallPhone(Context c) {
            mContext = c;
        }

        /**
         * Called from page script on a WebView thread rather than the main thread.
         */
        @JavascriptInterface
        public void callPhone(String phoneNumber) {
            Intent phoneIntent = new Intent();
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call. The string is appended to "tel:" unchanged.
            phoneIntent.setAction("android.intent.action.DIAL");
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(phoneIntent);

        }
    }

    /**
     * Failures of the two startup requests are not acted on here.
     */
    @Override
    public void onError(int requestID, int state, String errorInfo) {
    }

    @Override
    public void onToolbarBackClick() {
        // Same history-first rule as the hardware back key, but at the first page it closes
        // through UserApplication.finishActivity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            UserApplication.getInstance()
                    .finishActivity(IntroduceActivity.this);
        }
    }

    private boolean isInstallApp(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed;
        // packageInfo then stays null and the method returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    // 打开应用，未安装时加载下载页并交给下载服务
    private void launchApp(Context context, String packageName, String appUrl) {
        // If the package is installed, its launch intent is started directly.
        if (isInstallApp(context, packageName)) {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            startActivity(intent);

        } else {
            // If it is not installed, the download page loads in this view and the routing client
            // is replaced.
            mWebView.loadUrl(jkdxUrl);
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 只有安装包链接交给下载服务，其他链接仍由原来的客户端处理
                    if (!url.endsWith(".apk")) {
                        // Non-.apk links keep the original routing, including the two
                        // custom-scheme URLs and the host check.
                        return mClient.shouldOverrideUrlLoading(view, url);
                    }
                    // An .apk link starts UpdateService with the file URL, an app name and a
                    // service id of 10 as extras.
                    Intent mIntent = new Intent(IntroduceActivity.this,
                            UpdateService.class);
                    mIntent.putExtra("appName", "forumapp");
                    mIntent.putExtra("install_apk_name", url);
                    mIntent.putExtra("serviceId", 10);
                    startService(mIntent);
                    // Returning false also lets the WebView go on loading the URL itself.
                    return false;
                }
            });
        }
    }

}
