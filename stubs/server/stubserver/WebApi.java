/*
 * Registers the web endpoints and builds the HTML pages they point at from the seed's collections.
 * addDoctor and guaHao check requests against hallDoctors and the records already stored, then
 * append to addedDoctors or guaHao. hall, shop, flashSale and vip render pages whose buttons pass
 * a status JSON or a phone number to the app's bridges through data-arg. The caller's home page
 * only exists once sunCenterInfo has registered it.
 */
package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.Store.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/**
 * Web screens: the centre's addresses, the forum page's address, add a doctor, book a doctor; the plain HTML pages
 * the screens load, whose buttons call the screens' bridges (bridge.method(this.dataset.arg)); and the update and
 * forum APKs (stand-in bytes) that the Downloader fetches by Range.
 */
final class WebApi {
	static void register() {
		StubServer.register(AccountApi.API + "getSunCenterInfo", WebApi::sunCenterInfo);
		StubServer.register(AccountApi.API + "getJKDXURL", q -> {
			Store.auth(q);
			JsonObject d = new JsonObject();
			d.addProperty("url", str(Store.db.getAsJsonObject("jkdx"), "url"));
			return ok("data", d);
		});
		StubServer.register(AccountApi.API + "addDoctor", WebApi::addDoctor);
		StubServer.register("/guaHao/Doguahaoapp", WebApi::guaHao);
		JsonObject c = Store.db.getAsJsonObject("sunCenter"), jkdx = Store.db.getAsJsonObject("jkdx");
		page(str(c, "sunCoreIIUrl"), q -> shop("sunCoreII", "新联芯"));
		page(str(c, "testPaperUrl"), q -> shop("testPaper", "血糖试纸"));
		page(str(jkdx, "url"), q -> html("健康大学", "<p>健康大学:医生讲堂、病友交流。</p>\n<a href=\"" + str(jkdx, "apk")
				+ "\">下载健康大学客户端</a>\n"));
		page("http://sale.example/limitBuy", q -> flashSale());
		page("http://api.portal.example/api.php/vip", q -> vip(q.p("userID")));
		page("http://www.healthapp.example/guaHao/index", q -> hall(q.p("userID"), "预约挂号", ""));
		apk(str(Store.db.getAsJsonObject("app"), "file"), 1500000);
		apk(str(jkdx, "apk"), 600000);
	}

	private static void page(String url, StubServer.Handler h) {
		StubServer.register(URI.create(url).getPath(), h);
	}

	/** A file of stand-in bytes at the URL's path, served with Range by the server's GET. */
	private static void apk(String url, int size) {
		try {
			Path f = StubServer.file(URI.create(url).getPath());
			byte[] b = new byte[size];
			// The APK files are random bytes seeded by the URL's hash, not an installable package,
			// so the same URL always gives the same bytes and size for the Downloader's Range
			// requests.
			new Random(url.hashCode()).nextBytes(b);
			Files.createDirectories(f.getParent());
			Files.write(f, b);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The centre's addresses; the caller's home page (the health hall) is served from then on. */
	private static JsonObject sunCenterInfo(Req q) {
		String uid = str(Store.auth(q), "userID");
		JsonObject c = Store.db.getAsJsonObject("sunCenter"), d = new JsonObject();
		for (String k : new String[] { "sunCenterUrl", "sunCoreIIUrl", "testPaperUrl", "docConfirmCode" })
			d.add(k, c.get(k));
		// This page is registered again on every call, once per user id, and stays registered
		// after the store is reset.
		page(str(c, "sunCenterUrl") + "/homepage/webview/id/" + uid, p -> hall(uid, "健康馆",
				"<a href=\"forum://com.jkdx\">健康大学</a> <a href=\"health://tv.12320\">返回</a>\n"));
		return ok("data", d);
	}

	private static JsonObject addDoctor(Req q) {
		String uid = str(Store.auth(q), "userID");
		if (Store.find("hallDoctors", "doctorId", q.p("doctorId")) == null)
			throw new Fail(1, "医生不存在");
		if (added(uid, q.p("doctorId")))
			throw new Fail(1, "您已添加该医生");
		JsonObject a = new JsonObject();
		a.addProperty("userID", uid);
		a.addProperty("doctorId", q.p("doctorId"));
		a.addProperty("addTime", Store.now());
		Store.list("addedDoctors").add(a);
		return ok();
	}

	private static JsonObject guaHao(Req q) {
		String uid = str(Store.auth(q), "userID"), time = q.p("treat_time");
		JsonObject d = Store.find("hallDoctors", "doctorId", q.p("doctor_Id"));
		if (d == null || !str(d, "hospital_Id").equals(q.p("hospital_Id"))
				|| !str(d, "department_Id").equals(q.p("department_Id")))
			throw new Fail(1, "医生信息有误");
		if (!d.getAsJsonArray("times").contains(new JsonPrimitive(time)))
			throw new Fail(1, "该时段不可预约");
		if (booked(uid, d, time) > 0)
			throw new Fail(1, "您已预约该时段");
		if (booked(null, d, time) >= d.get("quota").getAsInt())
			throw new Fail(1, "该时段已约满");
		JsonObject b = new JsonObject();
		b.addProperty("userID", uid);
		for (String k : new String[] { "doctor_Id", "hospital_Id", "department_Id", "treat_time" })
			b.addProperty(k, q.p(k));
		b.addProperty("createTime", Store.now());
		Store.list("guaHao").add(b);
		return ok();
	}

	private static boolean added(String uid, String doctorId) {
		for (JsonElement e : Store.list("addedDoctors"))
			if (uid.equals(str(e.getAsJsonObject(), "userID")) && doctorId.equals(str(e.getAsJsonObject(), "doctorId")))
				return true;
		return false;
	}

	/** Bookings of the doctor at this time (of one user, or of all when uid is null). */
	private static int booked(String uid, JsonObject d, String time) {
		int n = 0;
		for (JsonElement e : Store.list("guaHao")) {
			JsonObject b = e.getAsJsonObject();
			if (str(b, "doctor_Id").equals(str(d, "doctorId")) && str(b, "treat_time").equals(time)
					&& (uid == null || uid.equals(str(b, "userID"))))
				n++;
		}
		return n;
	}

	/** The hall's doctors: add (refused by the page when added already), book each time (refused when full), dial. */
	private static String hall(String uid, String title, String links) {
		StringBuilder s = new StringBuilder(links);
		for (JsonElement e : Store.list("hallDoctors")) {
			JsonObject d = e.getAsJsonObject();
			s.append("<div><h3>").append(esc(str(d, "doctorName") + " " + str(d, "work"))).append("</h3><p>")
					.append(esc(str(d, "hospitalName") + " " + str(d, "departmentName"))).append("</p>\n");
			boolean has = added(uid, str(d, "doctorId"));
			JsonObject add = status(has ? "1" : "0", has ? "您已添加该医生" : "");
			add.getAsJsonObject("status").addProperty("doctorId", str(d, "doctorId"));
			s.append(button("android.showToast", "添加医生", add));
			for (JsonElement t : d.getAsJsonArray("times")) {
				boolean full = booked(null, d, t.getAsString()) >= d.get("quota").getAsInt();
				JsonObject book = status(full ? "1" : "0", full ? "该时段已约满" : ""), data = new JsonObject();
				data.add("doctor_Id", d.get("doctorId"));
				data.add("hospital_Id", d.get("hospital_Id"));
				data.add("department_Id", d.get("department_Id"));
				data.add("treat_time", t);
				book.add("data", data);
				s.append(button("android1.guaHao", "预约 " + t.getAsString(), book));
			}
			s.append(button("JsCallPhone.callPhone", "电话咨询", str(d, "phone"))).append("</div>\n");
		}
		return html(title, s.toString());
	}

	private static String shop(String kind, String title) {
		StringBuilder s = new StringBuilder();
		for (JsonElement e : Store.list("shopItems")) {
			JsonObject i = e.getAsJsonObject();
			if (kind.equals(str(i, "kind")))
				s.append("<div><h3>").append(esc(str(i, "name"))).append("</h3><p>").append(esc(str(i, "intro")))
						.append("</p><p>¥").append(esc(str(i, "price"))).append("</p></div>\n");
		}
		return html(title, s + button("JsCallPhone.callPhone", "电话订购", str(Store.db.getAsJsonObject("sunCenter"), "phone")));
	}

	/** The sale's goods; the delivery info comes from the send_info cookie the screen sets. */
	private static String flashSale() {
		StringBuilder s = new StringBuilder("<p id=\"send\"></p>\n<script>var m = document.cookie.match(/send_info=([^;]*)/);\n"
				+ "if (m) { var i = JSON.parse(decodeURIComponent(m[1].replace(/\\+/g, ' ')));\n"
				+ "document.getElementById('send').textContent = '收货人:' + i.name + ' ' + i.phone + ' ' + i.address; }</script>\n");
		for (JsonElement e : Store.list("flashSales")) {
			JsonObject i = e.getAsJsonObject();
			s.append("<div><h3>").append(esc(str(i, "name"))).append("</h3><p><s>¥").append(esc(str(i, "price")))
					.append("</s> ¥").append(esc(str(i, "salePrice"))).append(" ")
					.append(i.get("stock").getAsInt() > 0 ? "剩余" + i.get("stock").getAsInt() + "件" : "已抢光").append("</p></div>\n");
		}
		return html("限时抢购", s.toString());
	}

	private static String vip(String uid) {
		JsonObject u = Store.user(uid);
		if (u == null)
			return html("新联会员", "<p>用户不存在</p>");
		StringBuilder s = new StringBuilder("<p>" + esc(str(u, "userName")) + "</p>\n<ul>\n");
		for (JsonElement e : Store.list("vipLevels")) {
			JsonObject l = e.getAsJsonObject();
			s.append(str(l, "level").equals(str(u, "userVipLevel")) ? "<li><b>当前:" : "<li><b>").append(esc(str(l, "name")))
					.append("</b> ").append(esc(str(l, "benefit"))).append("</li>\n");
		}
		return html("新联会员", s + "</ul>\n" + button("JsCallPhone.callPhone", "会员热线", str(Store.db.getAsJsonObject("sunCenter"), "phone")));
	}

	private static JsonObject status(String code, String msg) {
		JsonObject r = StubServer.fail(0, msg);
		r.getAsJsonObject("status").addProperty("code", code);
		return r;
	}

	/** A button whose click hands arg (a JSON text or a plain string) to a bridge method. */
	private static String button(String bridge, String label, Object arg) {
		String a = arg instanceof String ? (String) arg : arg.toString();
		return "<button onclick=\"" + bridge + "(this.dataset.arg)\" data-arg=\"" + esc(a) + "\">" + esc(label) + "</button>\n";
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head>\n<body><h2>" + esc(title) + "</h2>\n" + body + "</body></html>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
