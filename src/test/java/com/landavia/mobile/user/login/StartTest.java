/*
 * Starts SplashActivity under different saved-login and server states and follows the screens it
 * opens. A first start goes to the guide and then login. A working saved login goes straight to
 * home, and a newer server version brings up a prompt first. A refused saved password or a refused
 * user-info request leads back to the guide. follow and saveLogin are shared with the other tests
 * in this package.
 */
package com.landavia.mobile.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.User;

import stubserver.Store;
import stubserver.StubServer;

/** The launcher checks the version, then logs in again with a saved account or opens the guide. */
public class StartTest extends AppTest {

	/** The screen the activity started once the server answered, set up from that intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Waits with peek so the intent stays queued, then takes it. The class check catches a
		// wrong screen before it is built.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * Stores the account as remembered, through the same DataSaveToXml the splash reads at start.
	 */
	public static void saveLogin(String account, String pass) {
		User.setAccounts(account);
		User.setPass(pass);
		User.setSave(true);
		User.save(new DataSaveToXml(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void firstStartReachesGuideAndLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		GuideActivity guide = follow(splash, GuideActivity.class);
		// The splash must finish once it hands over to the guide.
		assertTrue(splash.isFinishing());
		View go = guide.findViewById(R.id.goLogin);
		ViewPager pages = guide.findViewById(R.id.guidePages);
		TextView title = guide.findViewById(R.id.guide_title);
		// The go button stays hidden on page 1 and shows on page 2, and the title follows the
		// page.
		pages.setCurrentItem(1);
		assertEquals("扫描促销端二维码", title.getText().toString());
		assertEquals(View.GONE, go.getVisibility());
		pages.setCurrentItem(2);
		assertEquals("极速血糖检测", title.getText().toString());
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		LoginActivity login = follow(guide, LoginActivity.class);
		((TextView) login.findViewById(R.id.login_user_name)).setText("13800000001");
		login.findViewById(R.id.login_button).performClick();
		// An empty password is caught locally, so the toast is checked without waiting.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) login.findViewById(R.id.login_user_password)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		follow(login, HealthActivity.class);
		// Logging in also finishes the guide.
		assertTrue(guide.isFinishing());
		assertEquals("张明", User.getCurrentUser().getSubUserName());
	}

	@Test
	public void savedLoginGoesStraightToMainScreen() {
		saveLogin("13900000002", "654321");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		follow(splash, HealthActivity.class);
		assertEquals("2", User.getCurrentUser().getSubUserID());
		assertEquals("李华", User.getInfo().getUserName());
		// the password was changed elsewhere: the saved one is refused and the guide opens
		Store.user("2").addProperty("password", "111111");
		follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), GuideActivity.class);
	}

	@Test
	public void newerVersionPromptsAndLoginGoesOn() {
		// Server version 1.0.1 must count as newer than the app's, or no prompt appears and the
		// wait fails.
		Store.db.getAsJsonObject("app").addProperty("version", "1.0.1");
		saveLogin("13800000001", "123456");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the prompt and login goes on; the splash stays open until
		// home is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(splash.isFinishing());
		follow(splash, HealthActivity.class);
		assertTrue(splash.isFinishing());
		// backing out of the prompt leaves without logging in
		ShadowAlertDialog.reset();
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// Cancelling the prompt finishes the splash without starting any screen.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void refusedUserInfoAfterTheSavedLoginOpensTheGuide() throws Exception {
		saveLogin("13800000001", "123456");
		String path = "/api.php/daApiV1/userInfo";
		StubServer.Handler info = StubServer.handler(path);
		// Only userInfo is made to fail, with code 2, while login still succeeds; the original
		// handler is restored in finally.
		StubServer.register(path, q -> StubServer.fail(2, "登录已失效,请重新登录"));
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			follow(splash, GuideActivity.class);
			assertTrue(splash.isFinishing());
		} finally {
			StubServer.register(path, info);
		}
	}
}
