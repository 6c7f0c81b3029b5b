// Stands in for the app's server: its state (seeded from seed.json) and the answer to each action.
package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

	static final int PAGE = 10; // 公告、报修、邻里每页条数

	private final String base;
	private final SecureRandom random = new SecureRandom();
	private JSONArray communities, residents, doors, permissions, lifts, notices, repairs, neighbors, phonebook;
	private JSONObject version;
	private final JSONObject tables; // the seed's tables, as live as the fields above
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, Long> smsTimes = new HashMap<String, Long>();
	final List<String> doorCommands = new ArrayList<String>();
	private final Map<String, JSONObject> passes = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> linkTokens = new HashMap<String, JSONObject>();
	final JSONArray openRecords = new JSONArray(), bugs = new JSONArray();
	private final JSONArray feedback = new JSONArray(), orders = new JSONArray();
	private int nextId = 1000;

	Store(String base, String seed) throws JSONException {
		this.base = base;
		JSONObject s = new JSONObject(seed);
		tables = s;
		communities = s.getJSONArray("communities");
		residents = s.getJSONArray("residents");
		doors = s.getJSONArray("doors");
		permissions = s.getJSONArray("permissions");
		lifts = s.getJSONArray("lifts");
		notices = s.getJSONArray("notices");
		repairs = s.getJSONArray("repairs");
		neighbors = s.getJSONArray("neighbors");
		phonebook = s.getJSONArray("phonebook");
		version = s.getJSONObject("version");
		JSONArray a = s.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			accounts.put(a.getJSONObject(i).getString("phone"), a.getJSONObject(i));
		}
		// 可下载的新版本安装包
		files.put(version.getString("file"), ("installer of version " + version.get("version")).getBytes(StandardCharsets.UTF_8));
	}

	/** The reply to one action, or null when there is no such action. */
	synchronized JSONObject handle(String action, JSONObject d, Map<String, byte[]> upload) throws JSONException {
		String phone = d.optString("phone");
		switch (action) {
		case "loginV2": return login(phone, password(d), d.optString("imsi"));
		case "10045": return sms(phone);
		case "register": return register(phone, d.optString("code"), password(d));
		case "updatePass": return updatePass(phone, d.optString("code"), password(d));
		case "loginExecption": return loginCheck(phone, d.optString("imsi"));
		case "program_update": return update();
		case "10032":
			if (d.optString("content").trim().isEmpty()) return result(0);
			feedback.put(d);
			return result(1);
		case "bug":
			bugs.put(d);
			System.out.println("[server] bug report from " + d.optString("mobile") + ": " + d.optString("model"));
			return result(1);
		case "10010": return avatar(phone, d, upload.get("file"));
		case "10011": return avatarUrl(phone);
		case "bleJuri": return permissionsOf(phone);
		case "10037": return openRecords(d.optJSONArray("data"));
		case "qr_open_door":
			if (!d.optString("device").matches("[0-9A-Fa-f]{6}")) return result(-1);
			return open(phone, find(doors, "deviceId", d.optString("device")), "qr");
		case "remote_open_door": return open(phone, find(doors, "addrId", d.optString("id")), "remote");
		case "10042": return villagesOf(phone);
		case "getNumPass": return addPass(phone, d);
		case "deleteNumPass": return deletePass(d.optString("id"));
		case "10031": return activate(phone, d);
		case "10016": {
			JSONObject c = community(d);
			if (c == null) return result(0);
			return result(1).put("data", new JSONArray().put(new JSONObject().put("tele", c.getString("tele"))));
		}
		case "10017": return page(d, notices, "notice");
		case "10019": return page(d, repairs, "repair");
		case "10027": return page(d, neighbors, "neighbor_help");
		case "10035": return comment(repairs, d.optString("repair_no"), d);
		case "10036": return comment(neighbors, d.optString("neighbor_no"), d);
		case "10022": return phonebook(d.optString("city"));
		case "10021": case "10024": case "10025": return post(repairs, d, upload);
		case "10028": case "10029": return post(neighbors, d, upload);
		case "10038": return liftsOf(phone);
		case "10040": return order(d.optJSONArray("data"));
		case "10034": return linkToken(phone, d);
		default: return null;
		}
	}

	// ---- accounts

	private JSONObject login(String phone, String pass, String imsi) throws JSONException {
		JSONObject account = accounts.get(phone);
		if (account == null) return result(find(residents, "phone", phone) == null ? 1 : 2);
		if (!account.getString("pass").equals(pass)) return result(3);
		String bound = account.optString("imsi");
		if (!bound.isEmpty() && !bound.equals(imsi)) return result(5);
		account.put("imsi", imsi); // 首次登录绑定此手机
		return result(4).put("name", name(phone));
	}

	private JSONObject sms(String phone) throws JSONException {
		if (phone.isEmpty()) return result(-1);
		if (find(residents, "phone", phone) == null && !accounts.containsKey(phone)) return result(3);
		Long last = smsTimes.get(phone);
		if (last != null && System.currentTimeMillis() - last < 60000) return result(2);
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		smsTimes.put(phone, System.currentTimeMillis());
		// The code only goes to standard output and into smsCodes, where AppServer.lastSmsCode
		// reads it back; unlike a real SMS service, no text message reaches the phone.
		System.out.println("[server] SMS to " + phone + ": code " + code);
		return result(1);
	}

	private JSONObject register(String phone, String code, String pass) throws JSONException {
		if (phone.isEmpty() || code.isEmpty() || pass.isEmpty()) return result(-1);
		if (accounts.containsKey(phone)) return result(2);
		if (find(residents, "phone", phone) == null) return result(1);
		if (!code.equals(smsCodes.get(phone))) return result(0);
		smsCodes.remove(phone);
		accounts.put(phone, new JSONObject().put("phone", phone).put("pass", pass).put("imsi", ""));
		return result(3);
	}

	private JSONObject updatePass(String phone, String code, String pass) throws JSONException {
		if (phone.isEmpty() || code.isEmpty() || pass.isEmpty()) return result(-1);
		JSONObject account = accounts.get(phone);
		if (account == null) return result(3);
		if (!code.equals(smsCodes.get(phone))) return result(2);
		smsCodes.remove(phone);
		// 验证过短信即解除旧手机绑定，下次登录绑定当前手机
		account.put("pass", pass).put("imsi", "");
		return result(1);
	}

	private JSONObject loginCheck(String phone, String imsi) throws JSONException {
		JSONObject account = accounts.get(phone);
		if (account == null) return result(1);
		String bound = account.optString("imsi");
		return result(!bound.isEmpty() && !bound.equals(imsi) ? 2 : 3);
	}

	private JSONObject update() throws JSONException {
		String file = version.getString("file");
		byte[] bytes = files.get(file);
		return result(1).put("data", new JSONObject().put("version", String.valueOf(version.get("version")))
				.put("url", base + "files/" + file).put("file", bytes == null ? "文件丢失" : String.valueOf(bytes.length)));
	}

	private JSONObject avatar(String phone, JSONObject d, byte[] file) throws JSONException {
		JSONObject account = accounts.get(phone);
		if (account == null || file == null) return result(0);
		account.put("avatar", save("avatar" + phone, file));
		if (!d.optString("name").isEmpty()) find(residents, "phone", phone).put("name", d.getString("name"));
		return result(1);
	}

	private JSONObject avatarUrl(String phone) throws JSONException {
		String url = avatarOf(phone);
		return url.isEmpty() ? result(0).put("data", new JSONArray()) : result(1).put("data", new JSONArray().put(url));
	}

	// ---- doors

	private JSONObject permissionsOf(String phone) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < permissions.length(); i++) {
			JSONObject p = permissions.getJSONObject(i);
			if (!p.getString("phone").equals(phone)) continue;
			JSONObject door = find(doors, "addrId", p.getString("addrId"));
			JSONObject c = find(communities, "villageId", door.getString("villageId"));
			data.put(new JSONObject().put("id", p.getInt("id")).put("city", c.getString("city")).put("area", c.getString("area"))
					.put("addrId", door.getString("addrId")).put("villageId", c.getString("villageId")).put("village", c.getString("village"))
					.put("building", door.getString("building")).put("unit", door.getString("unit")).put("liftFloor", door.getString("liftFloor"))
					.put("qrId", door.getInt("qrId")).put("deviceKey", door.getString("deviceKey")).put("type", door.getString("type"))
					.put("card", p.getString("card")).put("startTime", p.getString("startTime")).put("endTime", p.getString("endTime"))
					.put("bluetoothName", door.getString("bluetoothName")).put("deviceId", door.getString("deviceId"))
					.put("powerType", p.getString("powerType")).put("linkFlag", door.getString("linkFlag"))
					.put("link", door.getBoolean("online") ? "1" : "0").put("qrFlag", door.getString("qrFlag")));
		}
		return data.length() == 0 ? result(1) : result(2).put("data", data);
	}

	private JSONObject open(String phone, JSONObject door, String way) throws JSONException {
		if (door == null) return result(-8);
		JSONObject p = permission(phone, door.getString("addrId"));
		if (p == null) return result(-3);
		int time = window(p.getString("startTime"), p.getString("endTime"));
		if (time != 0) return result(time < 0 ? -5 : -6);
		if (!door.getBoolean("online")) return result(-2);
		command("open " + door.getString("deviceId") + " for " + phone + " (" + way + ")");
		return result(1);
	}

	private JSONObject villagesOf(String phone) throws JSONException {
		JSONArray data = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < permissions.length(); i++) {
			JSONObject p = permissions.getJSONObject(i);
			JSONObject door = find(doors, "addrId", p.getString("addrId"));
			String villageId = door.getString("villageId");
			if (!p.getString("phone").equals(phone) || seen.contains(villageId)) continue;
			seen.add(villageId);
			JSONObject c = find(communities, "villageId", villageId);
			data.put(new JSONObject().put("city", c.getString("city")).put("area", c.getString("area"))
					.put("village", c.getString("village")).put("building", door.getString("building"))
					.put("unit", door.getString("unit")).put("state", c.getInt("state")));
		}
		return data.length() == 0 ? result(0) : result(1).put("data", data);
	}

	private JSONObject addPass(String phone, JSONObject d) throws JSONException {
		JSONObject door = find(doors, "addrId", d.optString("addrId"));
		if (door == null || !door.getString("deviceId").equals(d.optString("device")) || !"11".equals(door.getString("type"))
				|| permission(phone, door.getString("addrId")) == null) return result(-1);
		int num;
		Date start, end;
		try {
			num = Integer.parseInt(d.optString("num"), 16);
			start = time(d.optString("startTime"));
			end = time(d.optString("endTime"));
		} catch (NumberFormatException | ParseException e) {
			return result(-1);
		}
		if (end.before(start)) return result(-1);
		if (!door.getBoolean("online")) return result(0);
		String id = String.valueOf(nextId++);
		String code = String.format("%06d", random.nextInt(1000000));
		passes.put(id, new JSONObject().put("id", id).put("deviceId", door.getString("deviceId")).put("phone", phone).put("code", code)
				.put("num", num).put("startTime", d.optString("startTime")).put("endTime", d.optString("endTime")));
		command("add pass " + code + " to " + door.getString("deviceId") + " uses " + (num == 0 ? "unlimited" : num)
				+ " from " + d.optString("startTime") + " to " + d.optString("endTime"));
		return result(1).put("code", code).put("id", id);
	}

	private JSONObject deletePass(String id) throws JSONException {
		JSONObject pass = passes.get(id);
		if (pass == null) return result(-1);
		if (!find(doors, "deviceId", pass.getString("deviceId")).getBoolean("online")) return result(0);
		passes.remove(id);
		command("delete pass " + pass.getString("code") + " from " + pass.getString("deviceId"));
		return result(1);
	}

	private JSONObject activate(String phone, JSONObject d) throws JSONException {
		JSONObject door = door(d);
		JSONObject p = door == null ? null : permission(phone, door.getString("addrId"));
		if (p == null || window(p.getString("startTime"), p.getString("endTime")) != 0) return result(-1);
		String key = d.optString("key_id");
		if (!p.optString("keyId").isEmpty() && !p.optString("keyId").equals(key)) return result(0);
		p.put("keyId", key);
		return result(1).put("data", new JSONObject().put("bluetooth_name", door.getString("bluetoothName"))
				.put("card_num", p.getString("card")).put("use_time", p.getString("endTime")));
	}

	private JSONObject openRecords(JSONArray data) throws JSONException {
		if (data == null || data.length() == 0) return result(0);
		for (int i = 0; i < data.length(); i++) {
			openRecords.put(data.get(i));
		}
		return result(1);
	}

	// ---- visitors and lifts

	private JSONObject liftsOf(String phone) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < lifts.length(); i++) {
			JSONObject l = lifts.getJSONObject(i);
			if (!l.getString("phone").equals(phone)) continue;
			JSONObject door = find(doors, "addrId", l.getString("addrId"));
			JSONObject c = find(communities, "villageId", door.getString("villageId"));
			JSONObject lift = new JSONObject(l.toString());
			lift.remove("phone");
			lift.remove("addrId");
			data.put(lift.put("city", c.getString("city")).put("area", c.getString("area"))
					.put("village", c.getString("village")).put("building", door.getString("building")).put("unit", door.getString("unit")));
		}
		return data.length() == 0 ? result(0) : result(1).put("data", data);
	}

	private JSONObject order(JSONArray data) throws JSONException {
		if (data == null || data.length() == 0) return result(0);
		String no = String.format("%08X", orders.length() + 1);
		orders.put(new JSONObject().put("no", no).put("addrs", data));
		return result(1).put("data", no);
	}

	private JSONObject linkToken(String phone, JSONObject d) throws JSONException {
		JSONObject door = door(d);
		if (door == null || permission(phone, door.getString("addrId")) == null) return result(0);
		try {
			if (!time(d.optString("end_time")).after(new Date())) return result(0);
		} catch (ParseException e) {
			return result(0);
		}
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		linkTokens.put(token, new JSONObject().put("phone", phone).put("addrId", door.getString("addrId")).put("end_time", d.optString("end_time")));
		return result(1).put("data", token);
	}

	// ---- community

	private JSONObject page(JSONObject d, JSONArray all, String key) throws JSONException {
		JSONObject c = community(d);
		if (c == null) return result(0);
		int from = (Math.max(d.optInt("page", 1), 1) - 1) * PAGE;
		JSONArray data = new JSONArray();
		int n = 0;
		for (int i = 0; i < all.length() && data.length() < PAGE; i++) {
			JSONObject item = all.getJSONObject(i);
			if (item.getString("villageId").equals(c.getString("villageId")) && n++ >= from) {
				data.put(key.equals("notice") ? new JSONObject().put("no", item.getString("no")).put("title", item.getString("title"))
						.put("time", item.getString("time")).put("content", item.getString("content")) : postReply(item, key));
			}
		}
		return data.length() == 0 ? result(0) : result(1).put("data", data);
	}

	private JSONObject postReply(JSONObject item, String key) throws JSONException {
		JSONArray images = new JSONArray();
		for (int i = 0; i < item.getJSONArray("images").length(); i++) {
			images.put(base + "files/" + item.getJSONArray("images").getString(i));
		}
		JSONObject post = new JSONObject().put("no", item.getString("no")).put("img", avatarOf(item.getString("phone")))
				.put("name", name(item.getString("phone"))).put("content", item.getString("content"))
				.put(key.equals("repair") ? "repair_time" : "neighbor_help_time", item.getString("time")).put("repair_img", images);
		if (key.equals("repair")) post.put("state", item.getString("state"));
		return new JSONObject().put(key, post).put("comment", item.getJSONArray("comment")).put("adminComment", item.getJSONArray("adminComment"));
	}

	private JSONObject comment(JSONArray posts, String no, JSONObject d) throws JSONException {
		JSONObject post = find(posts, "no", no);
		if (post == null || d.optString("comment_content").trim().isEmpty()) return result(0);
		post.getJSONArray("comment").put(new JSONObject().put("comment_person", d.optString("comment_person"))
				.put("comment_content", d.optString("comment_content")));
		return result(1);
	}

	private JSONObject post(JSONArray posts, JSONObject d, Map<String, byte[]> upload) throws JSONException {
		JSONObject c = community(d);
		String phone = d.optString("phone");
		if (c == null || find(residents, "phone", phone) == null || (d.optString("content").trim().isEmpty() && upload.isEmpty())) return result(0);
		JSONArray images = new JSONArray();
		for (int i = 0; upload.containsKey("file" + i); i++) {
			images.put(save("post", upload.get("file" + i)));
		}
		JSONObject post = new JSONObject().put("no", String.valueOf(nextId++)).put("villageId", c.getString("villageId")).put("phone", phone)
				.put("content", d.optString("content")).put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("state", "0").put("images", images).put("comment", new JSONArray()).put("adminComment", new JSONArray());
		// 最新的排在最前
		for (int i = posts.length(); i > 0; i--) {
			posts.put(i, posts.get(i - 1));
		}
		posts.put(0, post);
		return result(1);
	}

	private JSONObject phonebook(String city) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < phonebook.length(); i++) {
			JSONObject t = phonebook.getJSONObject(i);
			if (t.getString("city").equals(city)) {
				data.put(new JSONObject().put("type", t.getString("type")).put("name_phone", t.getJSONArray("name_phone")));
			}
		}
		return data.length() == 0 ? result(0) : result(1).put("data", data);
	}

	// ---- helpers

	JSONArray table(String name) throws JSONException {
		return tables.getJSONArray(name);
	}

	private static JSONObject result(int result) throws JSONException {
		return new JSONObject().put("result", result);
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString(key).equals(value)) return array.getJSONObject(i);
		}
		return null;
	}

	private JSONObject permission(String phone, String addrId) throws JSONException {
		for (int i = 0; i < permissions.length(); i++) {
			JSONObject p = permissions.getJSONObject(i);
			if (p.getString("phone").equals(phone) && p.getString("addrId").equals(addrId)) return p;
		}
		return null;
	}

	private JSONObject community(JSONObject d) throws JSONException {
		for (int i = 0; i < communities.length(); i++) {
			JSONObject c = communities.getJSONObject(i);
			if (c.getString("city").equals(d.optString("city")) && c.getString("area").equals(d.optString("area"))
					&& c.getString("village").equals(d.optString("village"))) return c;
		}
		return null;
	}

	/** The door at the address named by city, area, village, building and unit. */
	private JSONObject door(JSONObject d) throws JSONException {
		JSONObject c = community(d);
		for (int i = 0; c != null && i < doors.length(); i++) {
			JSONObject door = doors.getJSONObject(i);
			if (door.getString("villageId").equals(c.getString("villageId")) && door.getString("building").equals(d.optString("building"))
					&& door.getString("unit").equals(d.optString("unit"))) return door;
		}
		return null;
	}

	/** -1 before the window, 1 after it, 0 inside. */
	private static int window(String start, String end) {
		try {
			Date now = new Date();
			return now.before(time(start)) ? -1 : now.after(time(end)) ? 1 : 0;
		} catch (ParseException e) {
			return 1;
		}
	}

	private static Date time(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}

	/** The app sends passwords in Base64 (with a line break). */
	private static String password(JSONObject d) {
		try {
			return new String(Base64.getMimeDecoder().decode(d.optString("pass")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private String name(String phone) throws JSONException {
		JSONObject r = find(residents, "phone", phone);
		return r == null ? phone : r.getString("name");
	}

	private String avatarOf(String phone) {
		JSONObject account = accounts.get(phone);
		return account == null || account.optString("avatar").isEmpty() ? "" : base + "files/" + account.optString("avatar");
	}

	private String save(String prefix, byte[] bytes) {
		String name = prefix + "-" + (nextId++) + ".jpg";
		files.put(name, bytes);
		return name;
	}

	private void command(String command) {
		// Door commands are only printed and appended to doorCommands, which
		// AppServer.doorCommands copies out; no door device receives them, so nothing is opened,
		// and no pass is added or deleted on any device.
		doorCommands.add(command);
		System.out.println("[server] door command: " + command);
	}
}
