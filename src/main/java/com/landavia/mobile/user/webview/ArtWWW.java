/*
 * Displays the web page given in the "url" intent extra, and closes at once if that extra is
 * empty. init turns on JavaScript, turns off caching and zoom, then loads the page. showMyWebView
 * shows a loading layout while each page loads. Both the toolbar back button and the hardware back
 * key step back through the page history before leaving the screen.
 */
package com.landavia.mobile.user.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class ArtWWW extends SwipeBackActivity implements onBackListener {

	String url;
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

		setContentView(R.layout.www_article);
		url = getIntent().getStringExtra("url");
		// An empty URL finishes the activity before init runs.
		if (url.equals("")) {
			this.finish();
		} else {
			init(savedInstanceState);

		}

	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init(Bundle savedInstanceState) {
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		mWebView = (WebView) findViewById(R.id.webview);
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
		mWebView.loadUrl(url);

		// When the activity is recreated, the saved WebView state is restored after the first load
		// has already been started.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}
		ToolBar title = (ToolBar) findViewById(R.id.www_bar);
		title.setBackListener(this);
	}

	@Override
	public void onToolbarBackClick() {
		// Go back in the page history first, close the screen when there is none
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			UserApplication.getInstance().finishActivity(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key; when there is no history, the default handling runs.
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
			// every new navigation.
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
