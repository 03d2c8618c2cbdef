/*
 * Shows a web page given by the "url" extra, titled by the "text" extra, with JavaScript enabled.
 * Result code 14 is set at creation, so the caller receives it however the screen closes. A click
 * on R.id.left requests user info under request id 2 and finishes. onDao stores the parsed info
 * for id 2.
 */
package com.landavia.mobile.user.settings;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

/**
 * Desc 充值界面
 * 
 */
public class AlipayActivity extends SwipeBackActivity implements
		OnClickListener, NetworkListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_money);

		String mUrl = getIntent().getStringExtra("url");
		String mTitleName = getIntent().getStringExtra("text");
		// Set up front so the result is in place however the screen closes.
		setResult(14);

		ToolBar bar = (ToolBar) findViewById(R.id.head);
		WebView webview = (WebView) findViewById(R.id.web_view);
		bar.setTitle(mTitleName);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// Color 0 is fully transparent, so the layout background shows through.
		webview.setBackgroundColor(0);
		webview.loadUrl(mUrl);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left:
			LandaviaApi.getUserInfo(User.getId(), 2, this);
			UserApplication.getInstance().finishActivity(this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {

	}

	@Override
	public void onDao(int id, JSONObject object) {
		// Only id 2, the user info request sent from onClick, is handled; the parsed result
		// replaces the stored user info.
		if (id == 2) {
			User.setInfo(JsonToModel.getUserInfo(object));
		}
	}

	@Override
	public void onError(int id, int errorCode, String errorInfo) {

	}
}
