/*
 * Tests the app's web-view screens against the stub server. Each test opens an activity and waits
 * for its WebView to get the address the server returned. It then plays the page's part by
 * fetching its HTML, finding a button's onclick and calling the named bridge method. Results are
 * read from toasts, dial intents, started services and activities, and the records in Store. The
 * @Before method logs in through the API first, so every screen starts with a user, info and
 * current user set.
 */
package com.landavia.mobile.user.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.UserRegistration;
import com.landavia.mobile.user.login.UpdateService;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.BuyingActivity;
import com.landavia.mobile.user.settings.ForumActivity;
import com.landavia.mobile.user.settings.TestPaperActivity;

import stubserver.Store;

public class WebScreensTest extends AppTest {
	static final String HALL = "http://www.healthapp.example/sunCenter/homepage/webview/id/1";

	/** Logs in as SplashActivity does. */
	@Before
	public void logIn() {
		// A one-slot array lets the anonymous listener hand back the reply. It is reused for both
		// calls, so it is cleared before the second one; otherwise the second wait would pass at
		// once on the login reply.
		final JSONObject[] reply = new JSONObject[1];
		NetworkListener l = new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				reply[0] = json;
			}
			public void onError(int id, int code, String msg) {
			}
			public void onComplete(int id) {
			}
		};
		LandaviaApi.login("13800000001", "123456", "2", 3, l);
		assertTrue(waitFor(() -> reply[0] != null));
		User.setUserID(JsonToModel.getUserID(reply[0]).getUserID());
		reply[0] = null;
		LandaviaApi.getUserInfo(User.getId(), 2, l);
		assertTrue(waitFor(() -> reply[0] != null));
		User.setInfo(JsonToModel.getUserInfo(reply[0]));
		User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
	}

	/** The page the screen's web view loaded, after the server gave its address; the renderer reports it finished. */
	private static WebView load(Activity screen, int id, String url) {
		WebView web = (WebView) screen.findViewById(id);
		// The screen loads only once its own request for the address returns, so this polls
		// instead of reading once.
		assertTrue(waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl())));
		// Robolectric never finishes a page itself, so the callback is fired by hand. The screen's
		// end-of-load handling, such as the loading_layout check in the hall test, runs only after
		// it.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return web;
	}

	/** Clicks the page's button with this label (the n-th of them) as the page does: its bridge is called on another thread with a looper, as WebView's. */
	private static void click(WebView web, String label, int n) throws Exception {
		// Group 1 is the bridge name, group 2 the method and group 3 the raw data-arg. For
		// onclick="x.y(this.dataset.arg)" data-arg="7">电话咨询< this gives x, y and 7. The page is
		// fetched again from the last loaded URL, so the markup is the server's current page.
		Matcher m = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\(this\\.dataset\\.arg\\)\" data-arg=\"([^\"]*)\">" + label + "<")
				.matcher(get(shadowOf(web).getLastLoadedUrl()));
		// n counts from 0: n = 1 runs find twice and picks the second button with this label. If
		// there are fewer buttons, the failure message is the label.
		for (int i = 0; i <= n; i++)
			assertTrue(label, m.find());
		Object bridge = shadowOf(web).getJavascriptInterface(m.group(1));
		Method method = bridge.getClass().getMethod(m.group(2), String.class);
		// Since API 17, JavaScript can reach only annotated methods, so this keeps the test from
		// calling one the page never could.
		assertNotNull(method.getAnnotation(JavascriptInterface.class));
		// Undoes the attribute's entity escaping, with &amp; last. So "&amp;quot;" ends as
		// "&quot;", not as a quote.
		String arg = m.group(3).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		// The bridge runs on a new thread with a prepared Looper, as WebView's bridge thread does,
		// so Handlers or toasts made there work. get() blocks until it ends and rethrows its
		// failure wrapped in an ExecutionException.
		FutureTask<Object> page = new FutureTask<Object>(() -> method.invoke(bridge, arg));
		new Thread(() -> {
			Looper.prepare();
			page.run();
		}).start();
		page.get();
	}

	private static boolean toast(String text) {
		// Waits rather than reading once, since the toast may appear after the bridge call
		// returns.
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * kv holds key, value pairs; an entry counts when every key's string equals its value.
	 * count("guaHao", "userID", "1") counts entries with userID "1". With an odd length, the last
	 * key is ignored, since kv.length / 2 rounds down.
	 */
	private static long count(String list, String... kv) {
		return StreamSupport.stream(Store.list(list).spliterator(), false).filter(e -> IntStream.range(0, kv.length / 2)
				.allMatch(i -> kv[2 * i + 1].equals(Store.str(e.getAsJsonObject(), kv[2 * i])))).count();
	}

	private static String get(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void assertDialed(String number) {
		// Takes the next activity started from the application context, consuming it, so each call
		// checks the next dial.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());
	}

	@Test
	public void healthHallAddsADoctorBooksDialsAndOpensTheForum() throws Exception {
		IntroduceActivity hall = Robolectric.buildActivity(IntroduceActivity.class, new Intent()).setup().get();
		WebView web = load(hall, R.id.webview, HALL);
		assertTrue(web.getSettings().getUserAgentString().endsWith(" Rong/2.0"));
		assertEquals(View.GONE, hall.findViewById(R.id.loading_layout).getVisibility());

		click(web, "添加医生", 0);
		assertTrue(toast("恭喜,添加医生成功!"));
		// The first 添加医生 button on this page stands for doctor 101. The second add must give the
		// already-added toast and leave one record.
		assertEquals(1, count("addedDoctors", "userID", "1", "doctorId", "101"));
		click(web, "添加医生", 0);
		assertTrue(toast("您已添加该医生"));
		assertEquals(1, count("addedDoctors", "userID", "1"));

		// On the stub server, this slot is full: the booking is refused and nothing is stored.
		click(web, "预约 2025-03-04 上午", 0);
		assertTrue(toast("该时段已约满"));
		click(web, "预约 2025-03-03 上午", 0);
		assertTrue(toast("恭喜,您已成功挂号!"));
		assertEquals(1, count("guaHao", "userID", "1", "doctor_Id", "101", "treat_time", "2025-03-03 上午"));
		// Booking the same slot again is refused, so the user still has one booking.
		click(web, "预约 2025-03-03 上午", 0);
		assertTrue(toast("您已预约该时段"));
		assertEquals(1, count("guaHao", "userID", "1"));

		// n = 1: the second 电话咨询 button, whose number is checked next.
		click(web, "电话咨询", 1);
		assertDialed("01055502002");

		// The forum scheme is caught and becomes a load of the forum index in this same web view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "forum://com.jkdx");
		assertEquals("http://www.healthapp.example/jkdx/index", shadowOf(web).getLastLoadedUrl());
		// The apk link starts UpdateService instead of loading. appName is the file name without
		// .apk, and serviceId is 10.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://downloads.example/android/forum/forumapp.apk");
		Intent download = shadowOf(hall).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals("forumapp", download.getStringExtra("appName"));
		assertEquals(10, download.getIntExtra("serviceId", 0));
		// the forum page's other links still load here, and another site's in the browser
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.healthapp.example/jkdx/index?page=2");
		assertEquals("http://www.healthapp.example/jkdx/index?page=2", shadowOf(web).getLastLoadedUrl());
		// The service queue was emptied above, so null shows the in-site link started no new
		// download.
		assertNull(shadowOf(hall).getNextStartedService());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/");
		// Another site's link leaves the web view on its last page and starts a browser activity
		// instead.
		assertEquals("http://www.healthapp.example/jkdx/index?page=2", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://outside.example/", shadowOf(hall).getNextStartedActivity().getDataString());
	}

	@Test
	public void flashSaleSendsTheDeliveryCookie() throws Exception {
		FlashSaleActivity sale = Robolectric.buildActivity(FlashSaleActivity.class, new Intent()).setup().get();
		load(sale, R.id.webview_vip, "http://sale.example/limitBuy");
		// The cookie must be set by the time the page loads; a missing one fails with the cookie
		// text as the message.
		String cookie = CookieManager.getInstance().getCookie("http://sale.example/limitBuy");
		assertTrue(cookie, cookie.startsWith("send_info="));
		// substring(10) skips "send_info=", which is 10 characters; the rest is URL-encoded JSON
		// of the current user's delivery details.
		JSONObject info = new JSONObject(URLDecoder.decode(cookie.substring(10), "utf-8"));
		assertEquals("张明", info.getString("name"));
		assertEquals("13800000001", info.getString("phone"));
		assertEquals("北京市朝阳区", info.getString("address"));
		String page = get("http://sale.example/limitBuy");
		assertTrue(page.contains("send_info") && page.contains("剩余20件") && page.contains("已抢光"));
	}

	@Test
	public void shopAndVipPagesDialTheCentre() throws Exception {
		// Each row: screen class, web view id, the address its page should load, and the label of
		// its dial button.
		Object[][] screens = { { BuyingActivity.class, R.id.webview, "http://www.healthapp.example/sunCenter/sunCoreII", "电话订购" },
				{ TestPaperActivity.class, R.id.webview, "http://www.healthapp.example/sunCenter/testPaper", "电话订购" },
				{ VipUserActivity.class, R.id.webview_vip, "https://api.portal.example/api.php/vip?userID=1", "会员热线" } };
		for (Object[] s : screens) {
			// The rows are Object[], so the class needs an unchecked cast.
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) s[0], new Intent()).setup().get();
			click(load(screen, (Integer) s[1], (String) s[2]), (String) s[3], 0);
			assertDialed("4006001234");
		}
		// the member page opens another site's link in the browser
		VipUserActivity vip = Robolectric.buildActivity(VipUserActivity.class, new Intent()).setup().get();
		WebView web = load(vip, R.id.webview_vip, (String) screens[2][2]);
		// true means the screen took the link itself, so the web view does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/"));
		assertEquals("http://outside.example/", shadowOf(vip).getNextStartedActivity().getDataString());
		assertTrue(get("https://api.portal.example/api.php/vip?userID=1").contains("当前:普通会员"));
	}

	@Test
	public void forumPageHandsTheApkLinkToTheUpdateService() throws Exception {
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent()).setup().get();
		WebView web = load(forum, R.id.webview, "http://www.healthapp.example/jkdx/index");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.healthapp.example/jkdx/index?page=2");
		assertEquals("http://www.healthapp.example/jkdx/index?page=2", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(forum).getNextStartedService());
		// another site's link opens in the browser, out of the page bridges' reach
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/");
		assertEquals("http://www.healthapp.example/jkdx/index?page=2", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://outside.example/", shadowOf(forum).getNextStartedActivity().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://downloads.example/android/forum/forumapp.apk");
		Intent download = shadowOf(forum).getNextStartedService();
		// This screen's download intent carries the full apk URL as install_apk_name, unlike the
		// hall's, which carries appName.
		assertEquals("http://downloads.example/android/forum/forumapp.apk", download.getStringExtra("install_apk_name"));
		assertEquals(10, download.getIntExtra("serviceId", 0));
	}

	@Test
	public void bookingPageAddsADoctorAndBooks() throws Exception {
		UserRegistration booking = Robolectric.buildActivity(UserRegistration.class, new Intent()).setup().get();
		WebView web = load(booking, R.id.webview, "http://www.healthapp.example/guaHao/index?userID=1");
		// n = 1: the second 添加医生 button on this page, which stands for doctor 102.
		click(web, "添加医生", 1);
		assertTrue(toast("恭喜,添加医生成功!"));
		assertEquals(1, count("addedDoctors", "userID", "1", "doctorId", "102"));
		click(web, "预约 2025-03-03 下午", 0);
		assertTrue(toast("恭喜,您已成功挂号!"));
		assertEquals(1, count("guaHao", "userID", "1", "treat_time", "2025-03-03 下午"));
		click(web, "预约 2025-03-04 上午", 0);
		assertTrue(toast("该时段已约满"));
		// The full slot was refused, so only the one successful booking is stored.
		assertEquals(1, count("guaHao", "userID", "1"));
	}

	@Test
	public void expiredSessionIsToldAndNoPageLoads() {
		// The token is set before the screen starts, so its address request fails. The screen
		// shows the login toast, loads nothing and still hides its loading layout.
		User.setToken("expired");
		BuyingActivity buying = Robolectric.buildActivity(BuyingActivity.class, new Intent()).setup().get();
		assertTrue(toast("登录已失效,请重新登录"));
		assertNull(shadowOf((WebView) buying.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(View.GONE, buying.findViewById(R.id.loading_layout).getVisibility());
	}
}
