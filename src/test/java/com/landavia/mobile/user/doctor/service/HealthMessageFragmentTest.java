/*
 * Tests the article tab of DoctorServiceAcitivity. The list loads all five articles, category
 * buttons reload it filtered, and an empty category shows the empty view. Tapping an article opens
 * it in WebViewGreenDoctor, and its URL is fetched from the stub server to confirm that it serves
 * that article.
 */
package com.landavia.mobile.user.doctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.webview.WebViewGreenDoctor;

public class HealthMessageFragmentTest extends ChatTestBase {

	private static String title(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void articlesFilterByCategoryAndOpen() throws Exception {
		login("13800000001", "123456");
		DoctorServiceAcitivity a = Robolectric.buildActivity(DoctorServiceAcitivity.class).setup().get();
		a.findViewById(R.id.tab_message).performClick();
		// The tab's list exists only after the tab's fragment has been created.
		assertTrue(waitFor(() -> a.findViewById(R.id.mesage_list) != null));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.mesage_list)).getListView();
		assertTrue(waitFor(() -> lv.getCount() == 5));
		assertEquals("降压药的正确服用时间", title(lv, 0));
		assertEquals("每天快走三十分钟", title(lv, 4));

		a.findViewById(R.id.rb_food).performClick();
		assertTrue(waitFor(() -> lv.getCount() == 2));
		assertEquals("早餐吃什么更健康", title(lv, 0));
		assertEquals("控糖饮食的五个要点", title(lv, 1));
		assertEquals(View.GONE, a.findViewById(R.id.message_null_show).getVisibility());

		a.findViewById(R.id.rb_xinqing).performClick();
		// A category with no articles shows the empty view and leaves the list empty.
		assertTrue(waitFor(() -> a.findViewById(R.id.message_null_show).getVisibility() == View.VISIBLE));
		assertEquals(0, lv.getCount());

		// the food answer still on its way when 用药 is chosen is not added to its list
		a.findViewById(R.id.rb_food).performClick();
		// Lets the food request start before switching, so its answer arrives after 用药 has been
		// chosen.
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.rb_yongyao).performClick();
		assertTrue(waitFor(() -> lv.getCount() > 0 && "降压药的正确服用时间".equals(title(lv, lv.getCount() - 1))));
		// There is only one row because the late food answer was dropped, not appended.
		assertEquals(1, lv.getCount());
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewGreenDoctor.class.getName(), open.getComponent().getClassName());
		assertEquals("文章详情", open.getStringExtra("title"));
		String url = open.getStringExtra("url");
		// Reading the URL directly shows that the stub server serves the article's page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("降压药的正确服用时间"));
		}
		WebViewGreenDoctor page = Robolectric.buildActivity(WebViewGreenDoctor.class, open).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.mydtwebview)).getLastLoadedUrl());
		assertEquals("文章详情", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
		// a link to another site opens in the browser, not in this page with its bridges
		WebView web = page.findViewById(R.id.mydtwebview);
		// The page's client is asked directly about an outside URL: the view keeps its page, and
		// an outside activity is started with that URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("http://outside.example/", shadowOf(page).getNextStartedActivity().getDataString());
	}
}
