/*
 * Opens the flash-sale web page in a WebView and passes the signed-in user's delivery details to
 * it through a cookie. init first clears all cookies and builds a send_info cookie from a
 * URL-encoded JSON object of address, name and phone. It scopes that cookie to the sale URL and
 * syncs it, and only then configures and loads the page. showMyWebView shows the loading layout
 * while a page loads. The hardware back key walks back through the page history, but the toolbar
 * back button closes the screen directly.
 */
package com.landavia.mobile.user.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("JavascriptInterface")
public class FlashSaleActivity extends SwipeBackActivity implements
		onBackListener {

	private LinearLayout loadingLayout;

	private WebView mWebView;

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flash_sale_user);
		init(savedInstanceState);

	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init(Bundle savedInstanceState) {
		// The CookieSyncManager instance must exist before the getInstance().sync() call below.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// All cookies are removed first, so cookies left from earlier pages are gone before
		// send_info is set.
		cookieManager.removeAllCookie();
		// Passes the user's delivery info to the sale page as a URL-encoded JSON cookie
		String cookie = "send_info=";
		try {
			// Builds text such as {"address":"A","name":"B","phone":"C"}. Encoding turns the
			// quotes into %22 and the braces into %7B and %7D, so the value can be stored as a
			// cookie.
			String sendInfo = "{\"address\":\"" + User.getInfo().getAddress()
					+ "\",\"name\":\"" + User.getInfo().getUserName()
					+ "\",\"phone\":\"" + User.getInfo().getMobile() + "\"}";
			cookie = cookie + URLEncoder.encode(sendInfo, "utf-8");
			// The cookie is scoped to the same URL the WebView loads below.
			cookieManager.setCookie("http://sale.example/limitBuy", cookie);
		} catch (UnsupportedEncodingException e1) {
			// The utf-8 charset is always supported, so this branch would only print the error and
			// leave the cookie unset.
			e1.printStackTrace();
		}
		// The sync happens before the page load is started below.
		CookieSyncManager.getInstance().sync();
		
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		mWebView = (WebView) findViewById(R.id.webview_vip);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(new showMyWebView());
		mWebView.loadUrl("http://sale.example/limitBuy");
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}
		ToolBar title = (ToolBar) findViewById(R.id.mhead_vip);
		title.setTitle("\u9650\u65f6\u62a2\u8d2d");
		title.setBackListener(this);
	}

	@Override
	public void onToolbarBackClick() {
		// Unlike the back key, this button closes the screen even when the page has history.
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class showMyWebView extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the loading layout when a page finishes; onPageStarted shows it again for
			// every navigation.
			loadingLayout.setVisibility(LinearLayout.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingLayout.setVisibility(LinearLayout.VISIBLE);
			super.onPageStarted(view, url, favicon);

		}
	}
}
