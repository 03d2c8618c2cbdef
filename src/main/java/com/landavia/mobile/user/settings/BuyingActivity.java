/*
 * Shows a server-chosen page in a WebView with three JavaScript bridges. onCreate sets up the
 * view, shows the loading layout and calls request(); onDao stores pageUrl's result in url,
 * onComplete loads it, and onPageFinished or onError hides the loading layout. Subclasses swap the
 * page by overriding request, pageUrl or openLink. Each bridge passes the page's JSON through
 * accepted, then sends its server call with a PageCall that toasts the outcome.
 */
package com.landavia.mobile.user.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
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
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新联芯: the centre's page of the meter (getSunCenterInfo's sunCoreIIUrl) in the screen of IntroduceActivity,
 * with its page bridges: android.showToast (add a doctor), android1.guaHao (book), JsCallPhone.callPhone (dial).
 * The title is the activity's label.
 */
@SuppressLint("JavascriptInterface")
public class BuyingActivity extends SwipeBackActivity implements NetworkListener, onBackListener {
	protected WebView mWebView;
	private LinearLayout loadingLayout;
	/**
	 * Written by onDao and read by onComplete, so onDao must run first for the same request.
	 */
	private String url;

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buying);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " Rong/2.0");
		mWebView.setWebChromeClient(new WebChromeClient());
		// Bridges are added before the first loadUrl so the page sees them; the page calls them as
		// window.android, window.android1 and window.JsCallPhone.
		mWebView.addJavascriptInterface(new AddDoctor(), "android");
		mWebView.addJavascriptInterface(new GuaHao(), "android1");
		mWebView.addJavascriptInterface(new JsCallPhone(), "JsCallPhone");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true sends every navigation in the page, same-site ones included,
				// through openLink instead of the WebView's default loading.
				openLink(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
		ToolBar head = (ToolBar) findViewById(R.id.mhead);
		head.setTitle(getTitle().toString());
		head.setBackListener(this);
		loadingLayout.setVisibility(View.VISIBLE);
		request();
	}

	/** Asks the server for the page; its reply goes through pageUrl. */
	protected void request() {
		LandaviaApi.getSunCenterInfo(1, this);
	}

	/**
	 * Takes the page address from the getSunCenterInfo reply; subclasses override it to pick
	 * another field or another reply.
	 */
	protected String pageUrl(JSONObject response) throws JSONException {
		return JsonToModel.getSunCenterInfo(response).getSunCoreIIUrl();
	}

	/** A link tapped in the page: the page's own site opens here, another site in the browser, out of the bridges' reach. */
	protected void openLink(String link) {
		// Only hosts are compared, so http and https links or other paths on the same host stay in
		// this WebView, while a link to any other host opens through ACTION_VIEW.
		if (TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(mWebView.getUrl()).getHost()))
			mWebView.loadUrl(link);
		else
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Override
	public void onDao(int requestId, JSONObject response) {
		try {
			url = pageUrl(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete(int requestId) {
		mWebView.loadUrl(url);
	}

	@Override
	public void onError(int requestId, int state, String errorInfo) {
		// Nothing loads on error, so the loading layout is hidden here and the server's error text
		// shown.
		loadingLayout.setVisibility(View.GONE);
		Toast.makeText(this, errorInfo, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onToolbarBackClick() {
		// Steps back through the page history first and closes the screen only when no history is
		// left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			UserApplication.getInstance().finishActivity(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Bridges are called on the page's thread; toasts go to the main thread. */
	private void toast(final String text) {
		runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
	}

	/** The page's reply {"status":{"code","msg",...}}: code "1" is the page's own refusal, shown as is. */
	private JSONObject accepted(String json) throws JSONException {
		// A missing status or code throws JSONException, which each bridge catches and only logs,
		// so nothing is sent.
		JSONObject page = new JSONObject(json);
		JSONObject status = page.getJSONObject("status");
		// Only code "1" refuses; a numeric 1 matches too because getString returns it as text, and
		// any other code lets the call through.
		if ("1".equals(status.getString("code"))) {
			toast(status.getString("msg"));
			return null;
		}
		return page;
	}

	/** A bridge's server call: the given text when it went through, the server's msg when refused. */
	private class PageCall implements NetworkListener {
		/**
		 * Success text shown in onComplete; onDao ignores the reply body, so only completion or
		 * error reaches the user.
		 */
		private final String done;

		PageCall(String done) {
			this.done = done;
		}

		@Override
		public void onDao(int requestID, JSONObject response) {
		}

		@Override
		public void onComplete(int requestID) {
			toast(done);
		}

		@Override
		public void onError(int requestID, int state, String errorInfo) {
			toast(errorInfo);
		}
	}

	/** 添加医生 */
	public class AddDoctor {
		@JavascriptInterface
		public void showToast(String json) {
			try {
				JSONObject page = accepted(json);
				if (page != null) {
					// The doctor id is read from the status object, not from data; PageCall toasts
					// the server call's outcome.
					LandaviaApi.addDoctor(0, new PageCall("恭喜,添加医生成功!"),
							page.getJSONObject("status").getString("doctorId"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 预约挂号 */
	public class GuaHao {
		@JavascriptInterface
		public void guaHao(String json) {
			try {
				JSONObject page = accepted(json);
				if (page != null) {
					// Maps the page's data object onto Registration with Gson, then passes its
					// doctor, hospital, department and treatment time to the booking call.
					Registration r = new Gson().fromJson(page.getJSONObject("data").toString(), Registration.class);
					LandaviaApi.userRegistration(0, new PageCall("恭喜,您已成功挂号!"), r.getDoctor_Id(),
							r.getHospital_Id(), r.getDepartment_Id(), r.getTreat_time());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 拨打电话 */
	public class JsCallPhone {
		@JavascriptInterface
		public void callPhone(String phoneNumber) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
		}
	}
}
