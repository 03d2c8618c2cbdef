package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/** Health records: medical history, habit answers, the drug catalogue and the record files with their photos. */
final class RecordsApi {
	private static final String API = AccountApi.API, HRECORD = "/jkda/index.php/user-hrecord/";

	static void register() {
		StubServer.register(API + "hrHistoryList", q -> {
			String sub = sub(q);
			JsonArray classes = new JsonArray();
			for (JsonElement c : Store.list("historyClasses"))
				classes.add(historyClass(c.getAsJsonObject(), sub));
			return ok("diseaseClasses", classes);
		});
		StubServer.register(API + "getItemsList", q -> {
			user(q);
			return ok("items", historyClass(q.p("classID")).get("items"));
		});
		StubServer.register(API + "addHrInfo", q -> {
			String sub = sub(q);
			JsonObject json = JsonParser.parseString(q.p("json")).getAsJsonObject(), c = historyClass(str(json, "classID"));
			JsonObject r = new JsonObject();
			r.addProperty("recordID", Store.nextId("historyRecords", "recordID"));
			r.addProperty("subUserID", sub);
			r.addProperty("classID", str(c, "classID"));
			r.add("items", answers(c, json, new JsonObject()));
			Store.list("historyRecords").add(r);
			return ok("classDetail", historyClass(c, sub));
		});
		StubServer.register(API + "updateHrInfo", q -> {
			JsonObject r = historyRecord(q);
			answers(historyClass(str(r, "classID")), JsonParser.parseString(q.p("json")).getAsJsonObject(), r.getAsJsonObject("items"));
			return ok();
		});
		StubServer.register(API + "deleteHrInfo", q -> {
			Store.list("historyRecords").remove(historyRecord(q));
			return ok();
		});
		StubServer.register(API + "getHabitsData", RecordsApi::habits);
		StubServer.register(API + "addHabitsData", RecordsApi::addHabits);
		StubServer.register(API + "DrugType", q -> {
			user(q);
			return ok("data", Store.list("drugTypes"));
		});
		StubServer.register(API + "drugClassList", q -> {
			user(q);
			JsonArray data = new JsonArray();
			for (JsonElement e : Store.list("drugClasses")) {
				JsonObject d = e.getAsJsonObject();
				if (str(d, "drugType").equals(q.p("drugType")) && str(d, "drugClassID").equals(q.p("drugClassID")))
					data.add(obj("subClassID", str(d, "subClassID"), "subClassName", str(d, "subClassName"), "subClassInfo",
							str(d, "subClassInfo")));
			}
			return ok("data", data);
		});
		StubServer.register(API + "medicationTime", q -> drugList(q, "times", "medicationTimes", "timeName"));
		StubServer.register(API + "drugUnit", q -> drugList(q, "units", "drugUnits", "unitName"));
		StubServer.register(API + "medicationCount", q -> drugList(q, "counts", "medicationCounts", "countName"));
		StubServer.register(API + "addMedicationInfo", RecordsApi::addMedication);
		StubServer.register(HRECORD + "hrecord-list", RecordsApi::hrecordList);
		StubServer.register(HRECORD + "hrecord-detail", q -> {
			JsonObject r = hrecord(q), data = r.deepCopy();
			data.remove("userID");
			for (String k : new String[] { "content", "title" })
				if (!data.has(k))
					data.addProperty(k, "");
			return ok("data", data);
		});
		StubServer.register(HRECORD + "push-drug-hrecord", q -> {
			if (q.p("drug_name").trim().isEmpty())
				throw new Fail(1, "请输入药品名称");
			JsonObject r = newHrecord(q, "1");
			r.addProperty("drugName", q.p("drug_name"));
			r.addProperty("inOut", q.p("drugClassID"));
			r.addProperty("drugType", q.p("drugType"));
			r.addProperty("dosage", q.p("dosage"));
			r.addProperty("drug_use_num", q.p("drug_use_num"));
			r.addProperty("use_time", q.p("use_time"));
			return ok();
		});
		StubServer.register(HRECORD + "push-hrecord", q -> {
			if (!q.p("type").matches("[0234]"))
				throw new Fail(1, "记录类型错误");
			if (q.p("content").trim().isEmpty())
				throw new Fail(1, "请输入描述");
			JsonObject r = newHrecord(q, q.p("type"));
			r.addProperty("title", q.p("title"));
			r.addProperty("content", q.p("content"));
			return ok();
		});
		StubServer.register(HRECORD + "del-hrecord", q -> {
			Store.list("hrecords").remove(hrecord(q));
			return ok();
		});
	}

	/** The token's user, refused when the request names another userID. */
	private static JsonObject user(Req q) {
		JsonObject u = Store.auth(q);
		if (!q.p("userID").equals(str(u, "userID")))
			throw new Fail(2, "登录已失效,请重新登录");
		return u;
	}

	/** The member the request is about: subUserID, else the user. */
	private static String sub(Req q) {
		String id = str(user(q), "userID");
		return q.p("subUserID").isEmpty() ? id : q.p("subUserID");
	}

	private static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	private static JsonObject historyClass(String classID) {
		JsonObject c = Store.find("historyClasses", "classID", classID);
		if (c == null)
			throw new Fail(1, "分类不存在");
		return c;
	}

	/** The class with the member's records, each record's items in the class's order, choices shown by name. */
	private static JsonObject historyClass(JsonObject c, String sub) {
		JsonArray records = new JsonArray();
		for (JsonElement e : Store.list("historyRecords")) {
			JsonObject r = e.getAsJsonObject(), values = r.getAsJsonObject("items");
			if (!str(r, "classID").equals(str(c, "classID")) || !str(r, "subUserID").equals(sub))
				continue;
			JsonArray items = new JsonArray();
			for (JsonElement i : c.getAsJsonArray("items")) {
				JsonObject item = i.getAsJsonObject();
				String value = str(values, str(item, "itemID"));
				items.add(obj("itemID", str(item, "itemID"), "itemName", str(item, "itemName"), "itemValue",
						selectionName(item, value, "")));
			}
			JsonObject record = obj("recordID", str(r, "recordID"));
			record.add("items", items);
			records.add(record);
		}
		JsonObject out = obj("classID", str(c, "classID"), "className", str(c, "className"));
		out.add("records", records);
		return out;
	}

	/** Writes the posted items of the class into values; an unknown item or choice is refused. */
	private static JsonObject answers(JsonObject c, JsonObject json, JsonObject values) {
		for (JsonElement e : json.getAsJsonArray("items")) {
			JsonObject a = e.getAsJsonObject();
			JsonObject item = null;
			for (JsonElement i : c.getAsJsonArray("items"))
				if (str(i.getAsJsonObject(), "itemID").equals(str(a, "itemID")))
					item = i.getAsJsonObject();
			String value = str(a, "itemValue").trim();
			if (item == null || value.isEmpty() || item.has("itemSelections") && selectionName(item, value, null) == null)
				throw new Fail(1, "请将资料填写完整!");
			values.addProperty(str(item, "itemID"), value);
		}
		return values;
	}

	/** The name of the item's selection with this value; the value itself when the item has no choices. */
	private static String selectionName(JsonObject item, String value, String unknown) {
		if (!item.has("itemSelections"))
			return value;
		for (JsonElement s : item.getAsJsonArray("itemSelections"))
			if (str(s.getAsJsonObject(), "selectionValue").equals(value))
				return str(s.getAsJsonObject(), "selectionName");
		return unknown;
	}

	private static JsonObject historyRecord(Req q) {
		String sub = sub(q);
		for (JsonElement e : Store.list("historyRecords")) {
			JsonObject r = e.getAsJsonObject();
			if (str(r, "recordID").equals(q.p("recordID")) && str(r, "subUserID").equals(sub))
				return r;
		}
		throw new Fail(1, "记录不存在");
	}

	/** One habit class with the member's answers as userSelectedValue (the typed text for a text option). */
	private static JsonObject habits(Req q) {
		String sub = sub(q);
		JsonObject c = Store.find("habitClasses", "classID", q.p("classID"));
		if (c == null)
			throw new Fail(1, "分类不存在");
		c = c.deepCopy();
		for (JsonElement s : c.getAsJsonArray("subClass"))
			for (JsonElement i : s.getAsJsonObject().getAsJsonArray("items")) {
				JsonObject item = i.getAsJsonObject(), a = habitAnswer(sub, str(item, "itemID"));
				String shown = "";
				if (a != null)
					for (JsonElement e : item.getAsJsonArray("itemSelections")) {
						JsonObject sel = e.getAsJsonObject();
						if (str(sel, "selectionValue").equals(str(a, "selectionValue")))
							shown = str(a, "inputValue").isEmpty() ? str(sel, "selectionName") : str(a, "inputValue");
					}
				item.addProperty("userSelectedValue", shown);
			}
		JsonArray classes = new JsonArray();
		classes.add(c);
		return ok("classes", classes);
	}

	private static JsonObject habitAnswer(String sub, String itemID) {
		for (JsonElement e : Store.list("habitAnswers")) {
			JsonObject a = e.getAsJsonObject();
			if (str(a, "subUserID").equals(sub) && str(a, "itemID").equals(itemID))
				return a;
		}
		return null;
	}

	private static JsonObject addHabits(Req q) {
		String sub = sub(q);
		List<JsonObject> add = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString(q.p("json")).getAsJsonObject().getAsJsonArray("items")) {
			JsonObject a = e.getAsJsonObject();
			boolean known = false;
			for (JsonElement c : Store.list("habitClasses"))
				for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subClass"))
					for (JsonElement i : s.getAsJsonObject().getAsJsonArray("items"))
						if (str(i.getAsJsonObject(), "itemID").equals(str(a, "itemID")))
							for (JsonElement x : i.getAsJsonObject().getAsJsonArray("itemSelections"))
								known |= str(x.getAsJsonObject(), "selectionValue").equals(str(a, "selectionValue"));
			if (!known)
				throw new Fail(1, "请选择答案");
			add.add(obj("subUserID", sub, "itemID", str(a, "itemID"), "selectionValue", str(a, "selectionValue"), "inputValue",
					str(a, "inputValue").trim()));
		}
		for (JsonObject a : add) {
			Store.list("habitAnswers").remove(habitAnswer(sub, str(a, "itemID")));
			Store.list("habitAnswers").add(a);
		}
		return ok();
	}

	private static JsonObject drug(Req q) {
		JsonObject d = Store.find("drugClasses", "subClassID", q.p("subClassID"));
		if (d == null)
			throw new Fail(1, "药品不存在");
		return d;
	}

	/** The drug's own list under key, else the catalogue's general one (also when no drug is named). */
	private static JsonObject drugList(Req q, String key, String general, String name) {
		user(q);
		JsonObject d = q.p("subClassID").matches("|null") ? null : drug(q);
		JsonArray data = new JsonArray();
		for (JsonElement e : d != null && d.has(key) ? d.getAsJsonArray(key) : Store.list(general))
			data.add(obj(name, e.getAsString()));
		return ok("data", data);
	}

	private static JsonObject addMedication(Req q) {
		user(q);
		JsonObject d = drug(q);
		if (q.p("dosage").isEmpty() || q.p("drug_use_num").isEmpty() || q.p("use_time").isEmpty())
			throw new Fail(1, "请填写药品");
		JsonObject r = obj("userID", str(user(q), "userID"), "create_time", Store.now());
		Store.list("medications").add(r);
		r.addProperty("drugName", str(d, "subClassName"));
		r.addProperty("inOut", q.p("drugClassID"));
		r.addProperty("drugType", str(d, "drugType"));
		r.addProperty("dosage", q.p("dosage"));
		r.addProperty("drug_use_num", q.p("drug_use_num"));
		r.addProperty("use_time", q.p("use_time"));
		return ok();
	}

	/** A new record of the user with the uploaded photos (Filedata[i], in index order). */
	private static JsonObject newHrecord(Req q, String type) {
		JsonObject r = obj("id", Store.nextId("hrecords", "id"), "userID", str(user(q), "userID"), "type", type, "create_time",
				Store.now());
		Map<Integer, String> files = new TreeMap<>();
		for (Map.Entry<String, String> f : q.files.entrySet())
			if (f.getKey().matches("Filedata\\[\\d+\\]"))
				files.put(Integer.parseInt(f.getKey().replaceAll("\\D", "")), f.getValue());
		JsonArray pic = new JsonArray();
		files.values().forEach(pic::add);
		r.add("pic", pic);
		Store.list("hrecords").add(r);
		return r;
	}

	private static JsonObject hrecord(Req q) {
		String id = str(user(q), "userID");
		for (JsonElement e : Store.list("hrecords")) {
			JsonObject r = e.getAsJsonObject();
			if (str(r, "id").equals(q.p("hid")) && str(r, "userID").equals(id))
				return r;
		}
		throw new Fail(1, "记录不存在");
	}

	/** The user's records of a type ("" all), newest first, one page; pic is the first photo's URL. */
	private static JsonObject hrecordList(Req q) {
		String id = str(user(q), "userID");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : Store.list("hrecords")) {
			JsonObject r = e.getAsJsonObject();
			if (str(r, "userID").equals(id) && (q.p("type").isEmpty() || str(r, "type").equals(q.p("type"))))
				rows.add(0, r);
		}
		JsonArray itemList = new JsonArray();
		int start = Math.max(0, q.i("start", 0));
		for (JsonObject r : rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + Math.max(0, q.i("limit", 20))))) {
			JsonObject row = new JsonObject();
			for (String k : new String[] { "id", "type", "inOut", "drugType" })
				if (str(r, k).matches("\\d+"))
					row.addProperty(k, Integer.parseInt(str(r, k)));
			for (String k : new String[] { "drugName", "title", "content", "create_time" })
				row.addProperty(k, str(r, k));
			if (r.getAsJsonArray("pic").size() > 0)
				row.add("pic", r.getAsJsonArray("pic").get(0));
			itemList.add(row);
		}
		JsonObject data = new JsonObject();
		data.add("itemList", itemList);
		return ok("data", data);
	}
}
