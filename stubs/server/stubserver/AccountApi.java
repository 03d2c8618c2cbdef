package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.Store.str;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/** Account endpoints: version check, login and logout, user info, register, SMS verify, password reset. */
final class AccountApi {
	static final String API = "/api.php/daApiV1/";
	private static final String[] INFO = { "userName", "gender", "avatarSmall", "avatarBig", "balance", "mobile", "address",
			"registerDate", "deviceSN", "deviceSN_last", "hasBindDevice", "bindDeviceLevel", "userLevel", "canAddFriendMaxNum",
			"messageReceiveMobile", "userVipLevel" };

	static void register() {
		StubServer.register("/android/user/version_blue.json", q -> {
			JsonObject r = ok(), app = Store.db.getAsJsonObject("app");
			r.add("version", app.get("version"));
			r.add("file", app.get("file"));
			return r;
		});
		StubServer.register(API + "login", AccountApi::login);
		StubServer.register(API + "logout", q -> {
			Store.auth(q);
			Store.tokens.remove(q.p("token"));
			return ok();
		});
		StubServer.register(API + "userInfo", AccountApi::userInfo);
		StubServer.register(API + "addUser", AccountApi::addUser);
		StubServer.register(API + "phoneIsReg", q -> Store.userByMobile(q.p("mobile")) == null ? ok()
				: StubServer.fail(1, "该手机号码已注册"));
		StubServer.register(API + "sendMobileVerify", q -> {
			Store.newVerifyCode(q.p("mobile"));
			return ok();
		});
		StubServer.register(API + "isPassVerify", q -> {
			Store.checkVerifyCode(q.p("mobile"), q.p("verifyCode"));
			return ok();
		});
		StubServer.register(API + "resetPwd", AccountApi::resetPwd);
	}

	/** isDemoLogin "1" logs in the demo user without account or password. */
	private static JsonObject login(Req q) {
		boolean demo = "1".equals(q.p("isDemoLogin"));
		JsonObject u = demo ? Store.find("users", "isdemo", "1") : Store.userByAccount(q.p("account"));
		if (u == null)
			throw new Fail(1, "该账号不存在");
		if (!demo && !str(u, "password").equals(q.p("password")))
			throw new Fail(1, "密码错误");
		JsonObject r = ok();
		r.addProperty("userID", str(u, "userID"));
		r.addProperty("token", Store.login(u));
		r.addProperty("isdemo", str(u, "isdemo"));
		return r;
	}

	private static JsonObject userInfo(Req q) {
		JsonObject u = Store.auth(q);
		if (!q.p("userID").equals(str(u, "userID")))
			throw new Fail(2, "登录已失效,请重新登录");
		JsonObject r = ok();
		for (String k : INFO)
			r.add(k, u.has(k) ? u.get(k) : new JsonPrimitive(""));
		return r;
	}

	private static JsonObject addUser(Req q) {
		String mobile = q.p("mobile");
		if (Store.userByMobile(mobile) != null)
			throw new Fail(1, "该手机号码已注册");
		JsonObject u = new JsonObject();
		u.addProperty("userID", Store.nextId("users", "userID"));
		u.addProperty("avatarSmall", HealthApi.avatar(str(u, "userID")));
		u.addProperty("avatarBig", str(u, "avatarSmall"));
		u.addProperty("mobile", mobile);
		u.addProperty("password", q.p("password"));
		u.addProperty("userName", mobile);
		u.addProperty("gender", "1");
		u.addProperty("balance", "0.00");
		u.addProperty("registerDate", Store.now());
		u.addProperty("hasBindDevice", "0");
		u.addProperty("bindDeviceLevel", 2);
		u.addProperty("userLevel", "1");
		u.addProperty("canAddFriendMaxNum", "5");
		u.addProperty("messageReceiveMobile", mobile);
		u.addProperty("userVipLevel", "0");
		u.addProperty("referee", q.p("referee"));
		u.addProperty("isdemo", "0");
		Store.list("users").add(u);
		return ok();
	}

	private static JsonObject resetPwd(Req q) {
		Store.checkVerifyCode(q.p("mobile"), q.p("verifyCode"));
		JsonObject u = Store.userByMobile(q.p("mobile"));
		if (u == null)
			throw new Fail(1, "该手机号码未注册");
		u.addProperty("password", q.p("password"));
		Store.codes.remove(q.p("mobile"));
		return ok();
	}
}
