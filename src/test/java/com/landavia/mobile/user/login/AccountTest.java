/*
 * Walks the account screens against StubServer: registration checks, the new account's first
 * login, the demo account, a password reset, and whether the password is kept when not remembered.
 * Each step types into views and clicks. It then waits either for a toast through toast or for the
 * next screen through StartTest.follow, which also builds that screen. Server-side results are
 * read back through Store. The login step wraps the server's login handler to record whether each
 * request arrived over TLS, and puts the original back in finally.
 */
package com.landavia.mobile.user.login;

import static com.landavia.mobile.user.login.StartTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.settings.SettingsPwdActivity;

import stubserver.Store;
import stubserver.StubServer;

/** Log in, register by phone, try the demo, reset a forgotten password. */
public class AccountTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls for toasts that appear only after a server reply, and returns waitFor's result so the
	 * caller asserts on it.
	 */
	private static boolean toast(String text) {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registeredUserCanLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.back).performClick();
		RegisterCodeActivity register = follow(login, RegisterCodeActivity.class);
		// Ten digits fail the local check, so the toast is there without waiting.
		type(register, R.id.register_mobile, "1360000006");
		register.findViewById(R.id.register_next).performClick();
		assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
		// A registered number passes locally but is refused by the server; dialog 15 must be
		// closed after that refusal.
		type(register, R.id.register_mobile, "13800000001");
		register.findViewById(R.id.register_next).performClick();
		assertTrue(toast("该手机号码已注册"));
		assertNull(shadowOf(register).getDialogById(15));
		// Typing a valid mobile fills the password field with its last six digits: 13600000006
		// gives 000006.
		type(register, R.id.register_mobile, "13600000006");
		assertEquals("000006", text(register, R.id.register_pwd));
		type(register, R.id.recommend_number, "13800000001");
		register.findViewById(R.id.register_next).performClick();
		follow(register, HealthActivity.class);
		// The recommend_number entered becomes the new user's referee on the server.
		assertEquals("13800000001", Store.str(Store.userByMobile("13600000006"), "referee"));
		assertNull(shadowOf(register).getDialogById(15));
		// the new account logs in with its password only
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The next login screen comes up with the newly registered mobile already filled in.
		assertEquals("13600000006", text(again, R.id.login_user_name));
		type(again, R.id.login_user_password, "000007");
		again.findViewById(R.id.login_button).performClick();
		assertTrue(toast("密码错误"));
		type(again, R.id.login_user_password, "000006");
		// the password travels over TLS only
		String path = "/api.php/daApiV1/login";
		// The original handler is kept so the wrapper can delegate to it, and finally can restore
		// it even if follow fails.
		StubServer.Handler handler = StubServer.handler(path);
		// The handler writes to this list and the test reads it, so a thread-safe list is used.
		List<Boolean> secure = new CopyOnWriteArrayList<>();
		StubServer.register(path, q -> {
			secure.add(q.secure);
			return handler.handle(q);
		});
		try {
			again.findViewById(R.id.login_button).performClick();
			follow(again, HealthActivity.class);
		} finally {
			StubServer.register(path, handler);
		}
		// Exactly one login request must arrive, and it must be marked secure.
		assertEquals(Arrays.asList(true), secure);
		assertEquals(Store.str(Store.userByMobile("13600000006"), "userID"), User.getId());
	}

	@Test
	public void demoUserTriesTheApp() {
		RegisterCodeActivity register = Robolectric.buildActivity(RegisterCodeActivity.class).setup().get();
		register.findViewById(R.id.demo).performClick();
		follow(register, HealthActivity.class);
		// The demo account logs in as user 3, with the demo flag set to 1.
		assertEquals("3", User.getId());
		assertEquals("1", User.getIsdemo());
		assertEquals("体验用户", User.getCurrentUser().getSubUserName());
	}

	@Test
	public void resetPasswordWorks() {
		// A different account is saved first, so the login screen after the reset must show the
		// reset mobile rather than the saved one.
		StartTest.saveLogin("13900000002", "654321");
		ForgetPasswordCodeActivity code = Robolectric.buildActivity(ForgetPasswordCodeActivity.class).setup().get();
		type(code, R.id.forget_code_mobile, "1380000000");
		code.findViewById(R.id.forget_getCode_btn).performClick();
		assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
		type(code, R.id.forget_code_mobile, "17011112222");
		code.findViewById(R.id.forget_getCode_btn).performClick();
		assertTrue(toast("该手机号码未注册"));
		type(code, R.id.forget_code_mobile, "13800000001");
		code.findViewById(R.id.forget_getCode_btn).performClick();
		assertTrue(toast("验证码已发送成功"));
		// A code with an extra leading character must be refused; the real code is read from
		// Store.
		type(code, R.id.forget_verification_code, "x" + Store.verifyCode("13800000001"));
		code.findViewById(R.id.forget_next).performClick();
		assertTrue(toast("验证码错误"));
		type(code, R.id.forget_verification_code, Store.verifyCode("13800000001"));
		code.findViewById(R.id.forget_next).performClick();
		ForgetPasswordActivity reset = follow(code, ForgetPasswordActivity.class);
		type(reset, R.id.first_pwd, "abc123");
		type(reset, R.id.second_pwd, "abc124");
		reset.findViewById(R.id.find_pwd_btn).performClick();
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.second_pwd, "abc123");
		reset.findViewById(R.id.find_pwd_btn).performClick();
		LoginActivity login = follow(reset, LoginActivity.class);
		assertEquals("13800000001", text(login, R.id.login_user_name));
		// The old password must be refused after the reset.
		type(login, R.id.login_user_password, "123456");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(toast("密码错误"));
		type(login, R.id.login_user_password, "abc123");
		login.findViewById(R.id.login_button).performClick();
		follow(login, HealthActivity.class);
		assertEquals("1", User.getId());
	}

	@Test
	public void passwordIsStoredOnlyWhenRemembered() {
		DataSaveToXml saved = new DataSaveToXml(RuntimeEnvironment.getApplication());
		StartTest.saveLogin("13800000001", "123456");
		// The remembered password is read back under the key nimei; once saving is off it reads as
		// the empty string.
		assertEquals("123456", saved.read("nimei"));
		User.setSave(false);
		User.save(saved);
		assertEquals("", saved.read("nimei"));
		// a password changed while not remembered is not stored either
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_user_password, "123456");
		login.findViewById(R.id.login_button).performClick();
		follow(login, HealthActivity.class);
		// Saving is switched off after this login, so the password change below runs with it off.
		User.setSave(false);
		SettingsPwdActivity pwd = Robolectric.buildActivity(SettingsPwdActivity.class).setup().get();
		type(pwd, R.id.setting_old_pwd, "123456");
		type(pwd, R.id.setting_new_pwd, "abc123");
		pwd.findViewById(R.id.function).performClick();
		assertTrue(toast("修改密码成功"));
		// Even after a successful change, the stored value stays empty.
		assertEquals("", saved.read("nimei"));
	}
}
