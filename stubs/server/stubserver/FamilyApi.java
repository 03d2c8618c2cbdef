package stubserver;

import static stubserver.Store.str;
import static stubserver.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/**
 * Family members of an account ("subUsers", each with its ownerID) and the glucose meter's readings,
 * kept in "measurements" (measure_type 3 = glucose, in mmol/L) under the member whose meter sent them.
 */
final class FamilyApi {
	private static final String API = AccountApi.API;

	static void register() {
		StubServer.register(API + "addSubAccount", FamilyApi::add);
		StubServer.register(API + "updateSubAccount", FamilyApi::update);
		StubServer.register(API + "subUserList", FamilyApi::list);
		StubServer.register(API + "updateBloodGlucoseValue", FamilyApi::glucose);
	}

	/** deviceType "0": deviceSN is the member's meter code; "1": it is the member's mobile. */
	private static JsonObject add(Req q) {
		JsonObject u = Store.auth(q);
		noDemo(q);
		String owner = str(u, "userID"), account = q.p("deviceSN");
		boolean byPhone = "1".equals(q.p("deviceType"));
		if (byPhone && !account.matches("1\\d{10}"))
			throw new Fail(1, "手机号码格式不正确");
		if (!byPhone && memberByDevice(null, account) != null)
			throw new Fail(1, "该设备已被绑定");
		if (members(owner).size() >= u.get("canAddFriendMaxNum").getAsInt())
			throw new Fail(1, "亲友数量已达上限");
		JsonObject m = new JsonObject();
		m.addProperty("subUserID", String.valueOf(Math.max(1001, Long.parseLong(Store.nextId("subUsers", "subUserID")))));
		m.addProperty("ownerID", owner);
		m.addProperty("deviceSN", byPhone ? "" : account);
		m.addProperty("friendMobile", byPhone ? account : "");
		m.addProperty("hasBindDevice", byPhone ? "0" : "1");
		m.addProperty("bindDeviceLevel", 2);
		m.addProperty("userLevel", "1");
		m.addProperty("userVipLevel", "0");
		m.addProperty("subUserAvatar", HealthApi.avatar(str(m, "subUserID")));
		m.addProperty("hasSee", "1");
		fill(m, q);
		Store.list("subUsers").add(m);
		return ok();
	}

	private static JsonObject update(Req q) {
		JsonObject u = Store.auth(q);
		noDemo(q);
		for (JsonObject m : members(str(u, "userID")))
			if (str(m, "subUserID").equals(q.p("subUserID"))) {
				fill(m, q);
				return ok();
			}
		throw new Fail(1, "该亲友不存在");
	}

	private static void noDemo(Req q) {
		if ("1".equals(q.p("demo")))
			throw new Fail(1, "体验用户不能添加或修改亲友");
	}

	private static void fill(JsonObject m, Req q) {
		m.addProperty("subUserName", q.p("realName"));
		for (String k : new String[] { "relationName", "gender", "mobile", "height", "weight", "waistline" })
			m.addProperty(k, q.p(k));
		m.addProperty("birthday", "0".equals(q.p("birthday")) ? "" : q.p("birthday"));
		m.addProperty("updateTime", Store.now());
	}

	/** type "2": the accounts that added this user by mobile, that is who follows this user's records. */
	private static JsonObject list(Req q) {
		JsonObject u = Store.auth(q);
		JsonArray out = new JsonArray();
		if ("2".equals(q.p("type"))) {
			for (JsonElement e : Store.list("subUsers")) {
				JsonObject m = e.getAsJsonObject(), owner = Store.user(str(m, "ownerID"));
				if (str(m, "friendMobile").equals(str(u, "mobile")) && owner != null) {
					JsonObject f = new JsonObject();
					f.addProperty("subUserID", str(owner, "userID"));
					f.addProperty("subUserName", str(owner, "userName"));
					f.addProperty("subUserAvatar", str(owner, "avatarSmall"));
					f.addProperty("relationName", str(m, "relationName"));
					f.addProperty("updateTime", str(m, "updateTime"));
					List<JsonObject> views = ProfileApi.viewLogs(str(u, "userID"), str(owner, "userID"));
					if (!views.isEmpty())
						f.addProperty("updateTime", str(views.get(0), "time"));
					out.add(f);
				}
			}
		} else {
			for (JsonObject m : members(str(u, "userID")))
				out.add(m);
		}
		return ok("subUserList", out);
	}

	private static List<JsonObject> members(String owner) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : Store.list("subUsers"))
			if (owner.equals(str(e.getAsJsonObject(), "ownerID")))
				r.add(e.getAsJsonObject());
		return r;
	}

	/** The member (of this owner, or of anyone when owner is null) whose meter has this code. */
	private static JsonObject memberByDevice(String owner, String code) {
		for (JsonElement e : Store.list("subUsers")) {
			JsonObject m = e.getAsJsonObject();
			if (code.equals(str(m, "deviceSN")) && (owner == null || owner.equals(str(m, "ownerID"))))
				return m;
		}
		return null;
	}

	/** json: [{"measureValue": tenths of mmol/L, "productCode", "measureTime": epoch s}, ...]; all or none are kept. */
	private static JsonObject glucose(Req q) {
		JsonObject u = Store.auth(q);
		String userID = str(u, "userID");
		JsonArray add = new JsonArray();
		long id = Long.parseLong(Store.nextId("measurements", "id"));
		try {
			for (JsonElement e : JsonParser.parseString(q.p("json")).getAsJsonArray()) {
				JsonObject r = e.getAsJsonObject();
				String code = str(r, "productCode");
				JsonObject m = code.isEmpty() ? null : memberByDevice(userID, code);
				if (m == null && (code.isEmpty() || !code.equals(str(u, "deviceSN"))))
					throw new Fail(1, "该设备未绑定,请先绑定设备");
				JsonObject o = new JsonObject();
				o.addProperty("id", String.valueOf(id++));
				o.addProperty("userID", userID);
				o.addProperty("subUserID", m == null ? userID : str(m, "subUserID"));
				o.addProperty("measure_type", 3);
				o.addProperty("measure_value", String.valueOf(Float.parseFloat(str(r, "measureValue")) / 10));
				o.addProperty("time", str(r, "measureTime"));
				o.addProperty("productCode", code);
				add.add(o);
			}
		} catch (Fail f) {
			throw f;
		} catch (RuntimeException e) {
			throw new Fail(1, "数据格式错误");
		}
		Store.list("measurements").addAll(add);
		return ok("id", String.valueOf(id - 1));
	}
}
