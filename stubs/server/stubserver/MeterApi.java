package stubserver;

import static stubserver.StubServer.ok;

import com.google.gson.JsonObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/** Audio-jack meter reports: the phone's handshake record (its id is the union id) and a trouble contact for it. */
final class MeterApi {
	static void register() {
		StubServer.register("/sun.php?op=add_phone_typedata", q -> {
			JsonObject r = new JsonObject();
			r.addProperty("id", Store.nextId("phoneTypeData", "id"));
			r.addProperty("type_data", q.p("type_data"));
			r.addProperty("time", Store.now());
			Store.list("phoneTypeData").add(r);
			return ok("id", r.get("id"));
		});
		StubServer.register("/sun.php?op=add_phone_userinfo", MeterApi::userInfo);
	}

	private static JsonObject userInfo(Req q) {
		if (q.p("name").isEmpty() || q.p("userPhone").isEmpty())
			throw new Fail(1, "姓名和联系电话不能为空");
		JsonObject r = new JsonObject();
		r.addProperty("id", Store.nextId("phoneUserInfo", "id"));
		for (String k : new String[] { "name", "userPhone", "union_id" })
			r.addProperty(k, q.p(k));
		r.addProperty("time", Store.now());
		Store.list("phoneUserInfo").add(r);
		return ok();
	}
}
