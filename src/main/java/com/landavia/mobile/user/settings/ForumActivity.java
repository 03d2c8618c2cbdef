/*
 * Shows the page from the getJKDXURL reply in BuyingActivity's WebView and hands APK links to
 * UpdateService for download.
 */
package com.landavia.mobile.user.settings;

import android.content.Intent;

import com.landavia.mobile.user.login.UpdateService;
import com.landavia.mobile.user.services.LandaviaApi;

import org.json.JSONException;
import org.json.JSONObject;

/** 健康大学 without the forum app: the getJKDXURL page; its APK link goes to UpdateService as in IntroduceActivity. */
public class ForumActivity extends BuyingActivity {
	@Override
	protected void request() {
		LandaviaApi.getJKDXURL(1, this);
	}

	@Override
	protected String pageUrl(JSONObject response) throws JSONException {
		// optString gives an empty string when data has no url; a missing data object throws
		// instead.
		return response.getJSONObject("data").optString("url");
	}

	@Override
	protected void openLink(String link) {
		// Matching is by suffix only, so a link with a query after .apk goes to super.openLink.
		if (link.endsWith(".apk")) {
			Intent intent = new Intent(this, UpdateService.class);
			intent.putExtra("appName", "forumapp");
			intent.putExtra("install_apk_name", link);
			intent.putExtra("serviceId", 10);
			startService(intent);
		} else {
			super.openLink(link);
		}
	}
}
