// A small stand-in for the app's cloud server, not the real one: it answers the API calls in APIS
// (form POSTs to /api/<name>.php, JSON replies; the README names it) from in-memory data per user,
// seeded at start from the class-path resource stubserver/seed.json (stubs/server/stubserver/seed.json),
// so tests and the start example can run without it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LedgerServer {
	private static final List<String> APIS = Arrays.asList("UserLogin", "getUserProfile", "updateUserProfile",
			"getUserConfig", "updateUserConfig", "getUserItems", "updateUserItem", "getUserCurrency", "getUserDiarys",
			"getUserLocs", "getSysLocs", "updateSysLoc", "updateUserLoc", "getUserAccounts", "updateUserAccount",
			"getUserBook", "updateUserBook", "updateUserPayment", "uploadImg");
	// grade code, grade_string, grade_msg
	private static final String[][] GRADES = { { "S", "正式會員", "感謝您成為正式會員,祝您記帳愉快!" },
			{ "V", "VIP會員", "感謝您支持VIP服務,VIP到期日:" }, { "T", "體驗帳號", "您正在使用體驗帳號,資料會不定期清除,歡迎註冊成為會員!" },
			{ "E", "註冊會員", "歡迎加入,升級VIP可使用更多功能!" } };
	private static final String[] ACC_TYPES = { "", "現金", "信用卡", "金融帳戶", "虛擬帳戶" };
	private static final String[] STAR_CODES = { "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "38", "39" };
	private static final String[] STAR_NAMES = { "牡羊", "金牛", "雙子", "巨蟹", "獅子", "處女", "天秤", "天蠍", "射手", "魔羯", "水瓶", "雙魚" };
	private static final String[] TOP_FIELDS = { "ptopid", "zenable", "ztypename", "zorder" };
	private static final String[] TREE_FIELDS = { "ptopid", "ztypename", "zorder", "zcomuse", "ztypenote" };
	private static final String[] ACC_FIELDS = { "pgbaccid", "pgcurrency", "zaccname", "zdefmoney", "zaccnote", "zstatus",
			"zorder", "zenddate", "zpaydate", "zvisamoney", "zvisarate", "zbasedate", "zbasemoney" };
	private static final String[] LOC_FIELDS = { "name", "tags", "lat", "lng", "zoom", "address", "tel", "city", "city_string" };
	private static final String[] DIARY_FIELDS = { "ztitle", "ztype", "ztags", "zstartdate", "zenddate", "zstatus", "zinlist",
			"zeditdate", "zcontent" };

	/** A failure answered with the error object. */
	private static class Fail extends RuntimeException {
		final String id;
		Fail(String id, String text) { super(text); this.id = id; }
	}

	private static class User {
		JSONObject p; // uid, name, password, profile fields, currency
		final List<JSONObject> tops = new ArrayList<>(), trees = new ArrayList<>(), accounts = new ArrayList<>(),
				diaries = new ArrayList<>(), locs = new ArrayList<>(), entries = new ArrayList<>();
		final Map<String, byte[]> images = new HashMap<>(); // uid -> a picture sent with uploadImg
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final List<User> users = new ArrayList<>();
	private final List<JSONObject> currencies = new ArrayList<>(), sysLocs = new ArrayList<>();
	private final Map<String, JSONObject> payments = new HashMap<>(); // transaction -> payInfo and owner uid
	private String updateDate;
	private int nextUid = 1000;

	/** Starts on 127.0.0.1 at port (0 picks a free port), seeded from the resource stubserver/seed.json. */
	public static LedgerServer start(int port) throws IOException {
		return new LedgerServer(port);
	}

	private LedgerServer(int port) throws IOException {
		try (InputStream in = LedgerServer.class.getResourceAsStream("seed.json")) {
			if (in == null) throw new IOException("stubserver/seed.json is not on the class path");
			seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/", this::handle);
		http.createContext("/img/", this::image);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "LedgerServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	private String newUid() { return String.valueOf(nextUid++); }

	private void seed(JSONObject s) throws JSONException {
		updateDate = s.getString("update_date");
		JSONArray a = s.getJSONArray("currencies");
		for (int i = 0; i < a.length(); i++) currencies.add(a.getJSONObject(i));
		a = s.getJSONArray("sysLocs");
		for (int i = 0; i < a.length(); i++) sysLocs.add(fill(new JSONObject().put("uid", newUid()), a.getJSONObject(i), LOC_FIELDS, ""));
		JSONArray items = s.getJSONArray("items");
		a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject su = a.getJSONObject(i);
			User u = new User();
			u.p = new JSONObject(su.toString());
			u.p.remove("accounts");
			u.p.remove("diaries");
			u.p.remove("locs");
			Map<String, Integer> order = new HashMap<>();
			for (int j = 0; j < items.length(); j++) {
				JSONObject it = items.getJSONObject(j);
				String ptopid = it.getString("ptopid");
				order.merge(ptopid, 1, Integer::sum);
				String topUid = newUid();
				u.tops.add(new JSONObject().put("uid", topUid).put("ptopid", ptopid).put("zenable", "Y")
						.put("ztypename", it.getString("ztypename")).put("zorder", String.valueOf(order.get(ptopid))));
				JSONArray subs = it.getJSONArray("subs");
				for (int k = 0; k < subs.length(); k++)
					u.trees.add(new JSONObject().put("uid", newUid()).put("ptopid", topUid).put("ztypename", subs.getString(k))
							.put("zorder", String.valueOf(k + 1)).put("zcomuse", "Y").put("ztypenote", ""));
			}
			JSONArray l = su.getJSONArray("accounts");
			for (int j = 0; j < l.length(); j++) {
				JSONObject acc = accountFrom(new JSONObject(), l.getJSONObject(j), true);
				if (acc.getString("zorder").isEmpty()) acc.put("zorder", String.valueOf(j + 1));
				u.accounts.add(acc.put("uid", newUid()));
			}
			l = su.getJSONArray("diaries");
			for (int j = 0; j < l.length(); j++) u.diaries.add(fill(new JSONObject().put("uid", newUid()), l.getJSONObject(j), DIARY_FIELDS, ""));
			l = su.getJSONArray("locs");
			for (int j = 0; j < l.length(); j++)
				u.locs.add(new JSONObject().put("uid", newUid()).put("location", sysLocs.get(l.getJSONObject(j).getInt("sysLoc"))
						.getString("uid")).put("ifuse", l.getJSONObject(j).optString("ifuse", "Y")));
			users.add(u);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			String api = ex.getRequestURI().getPath().replaceFirst("^/api/", "").replaceFirst("\\.php$", "");
			byte[] raw = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = type.startsWith("multipart/form-data") ? parts(raw, type) : form(new String(raw, StandardCharsets.UTF_8));
			if (!APIS.contains(api)) {
				status = 404;
				body = error("-2", "沒有這個服務: " + api);
			} else if (!"POST".equals(ex.getRequestMethod())) {
				status = 405;
				body = error("-2", "請用 POST");
			} else {
				synchronized (this) {
					try {
						body = answer(api, p).toString();
					} catch (Fail f) {
						body = error(f.id, f.getMessage());
					} catch (JSONException e) {
						body = error("-1", "資料格式錯誤: " + e.getMessage());
					}
				}
			}
		} catch (RuntimeException e) {
			status = 500;
			body = error("-99", "伺服器錯誤: " + e);
		}
		send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** The fields of an url-encoded form. */
	private static Map<String, String> form(String form) {
		Map<String, String> p = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** The fields of a multipart body; a file's bytes are kept as ISO-8859-1 chars, other values are UTF-8. */
	private static Map<String, String> parts(byte[] body, String type) {
		Map<String, String> p = new HashMap<>();
		String boundary = "--" + type.replaceFirst(".*boundary=", "");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(head < 0 ? "" : part.substring(0, head));
			if (!m.find() || !part.endsWith("\r\n")) continue;
			String value = part.substring(head + 4, part.length() - 2);
			p.put(m.group(1), m.group(2) != null ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return p;
	}

	/** GET /img/UID: a picture stored with uploadImg. */
	private void image(HttpExchange ex) throws IOException {
		String uid = ex.getRequestURI().getPath().substring("/img/".length());
		byte[] b = null;
		synchronized (this) {
			for (User u : users) if (u.images.containsKey(uid)) b = u.images.get(uid);
		}
		if (b == null) send(ex, 404, "application/json; charset=utf-8", error("-2", "沒有這張圖片").getBytes(StandardCharsets.UTF_8));
		else send(ex, 200, "application/octet-stream", b);
	}

	private static String error(String id, String text) {
		try {
			return new JSONObject().put("error_id", id).put("error_text", text).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(String text) throws JSONException { return new JSONObject().put("success_text", text); }

	/** The JSON object sent in parameter name; a missing or broken one fails with "-1". */
	private static JSONObject param(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.isEmpty()) throw new Fail("-1", "缺少參數 " + name);
		try {
			return new JSONObject(v);
		} catch (JSONException e) {
			throw new Fail("-1", "參數 " + name + " 格式錯誤");
		}
	}

	private static String need(Map<String, String> p, String name, String... allowed) {
		String v = p.get(name);
		if (v == null || !Arrays.asList(allowed).contains(v)) throw new Fail("-1", "參數 " + name + " 錯誤");
		return v;
	}

	private Object answer(String api, Map<String, String> p) throws JSONException {
		if (p.get("api_key") == null || p.get("api_key").isEmpty()) throw new Fail("-1", "缺少參數 api_key");
		User u = null;
		for (User x : users)
			if (x.p.getString("name").equals(p.get("username")) && x.p.getString("password").equals(p.get("password"))) u = x;
		if (u == null) throw new Fail("-7", "帳號或密碼錯誤,請重新登入");
		switch (api) {
		case "UserLogin":
			return ok("登入成功");
		case "getUserProfile":
			return profile(u);
		case "updateUserProfile":
			return updateProfile(u, param(p, "records"));
		case "getUserConfig":
			return new JSONObject().put("uid", u.p.getString("uid")).put("currency", u.p.getString("currency"));
		case "updateUserConfig":
			u.p.put("currency", currency(param(p, "records").optString("currency")).getString("cuid"));
			return ok("設定已更新");
		case "getUserItems":
			return new JSONArray(need(p, "searchLevel", "2", "3").equals("2") ? u.tops : u.trees);
		case "updateUserItem":
			return updateItem(u, need(p, "urAction", "NEW", "EDIT", "DELE"), need(p, "searchLevel", "2", "3"), param(p, "records"));
		case "getUserCurrency":
			return new JSONArray(currencies).put(new JSONObject().put("update_date", updateDate));
		case "getUserDiarys":
			return new JSONArray(u.diaries);
		case "getUserLocs":
			JSONArray locs = new JSONArray();
			for (JSONObject l : u.locs)
				locs.put(fill(new JSONObject(l.toString()), find(sysLocs, "uid", l.getString("location")), LOC_FIELDS, ""));
			return locs;
		case "getSysLocs":
			return boxLocs(param(p, "boxLatLng"), count(p.get("maxRecs")));
		case "updateSysLoc":
			return updateSysLoc(u, param(p, "records"));
		case "updateUserLoc":
			return updateUserLoc(u, need(p, "urAction", "ADD", "REMOVE"), param(p, "records"));
		case "getUserAccounts":
			JSONArray accs = new JSONArray();
			for (JSONObject a : u.accounts) accs.put(accountOut(u, a));
			return accs;
		case "updateUserAccount":
			return updateAccount(u, need(p, "urAction", "NEW", "EDIT", "DELE"), param(p, "records"));
		case "getUserBook":
			return book(u, param(p, "records"));
		case "updateUserBook":
			return updateBook(u, need(p, "urAction", "NEW", "EDIT", "DELE"), param(p, "records"));
		case "uploadImg":
			if (p.get("zpic") == null) throw new Fail("-1", "缺少參數 zpic");
			String img = newUid();
			u.images.put(img, p.get("zpic").getBytes(StandardCharsets.ISO_8859_1));
			return ok("上傳成功").put("uid", img);
		default: // updateUserPayment
			return payment(u, param(p, "payInfo"));
		}
	}

	private static String[] grade(String code) {
		for (String[] g : GRADES) if (g[0].equals(code)) return g;
		return new String[] { code, "", "" };
	}

	private JSONObject profile(User u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "uid", "nickname", "sex", "lifestyle", "lifestyle_string", "starsign", "grade", "vip_date" })
			o.put(k, u.p.optString(k));
		int star = Arrays.asList(STAR_CODES).indexOf(u.p.optString("starsign"));
		String[] g = grade(u.p.optString("grade"));
		return o.put("starsign_string", star < 0 ? "" : STAR_NAMES[star]).put("grade_string", g[1])
				.put("grade_msg", g[0].equals("V") ? g[2] + u.p.optString("vip_date") : g[2]);
	}

	private JSONObject updateProfile(User u, JSONObject r) throws JSONException {
		if (r.length() != 1) throw new Fail("-1", "一次只能修改一個項目");
		String k = r.keys().next(), v = r.optString(k);
		switch (k) {
		case "account":
			if (v.isEmpty()) throw new Fail("-1", "帳號不得為空值");
			for (User x : users)
				if (x != u && x.p.getString("name").equals(v)) throw new Fail("-11", "此帳號已被使用");
			u.p.put("name", v);
			break;
		case "newpassword":
			if (v.isEmpty()) throw new Fail("-1", "密碼不得為空值");
			u.p.put("password", v);
			break;
		case "nickname":
			u.p.put("nickname", v);
			break;
		case "sex":
			if (!Arrays.asList("m", "f", "").contains(v)) throw new Fail("-1", "性別資料錯誤");
			u.p.put("sex", v);
			break;
		case "starsign":
			if (!v.isEmpty() && !Arrays.asList(STAR_CODES).contains(v)) throw new Fail("-1", "星座資料錯誤");
			u.p.put("starsign", v);
			break;
		case "currency":
			u.p.put("currency", currency(v).getString("cuid"));
			break;
		default:
			throw new Fail("-1", "不能修改的項目: " + k);
		}
		return ok("修改完成");
	}

	private JSONObject currency(String cuid) {
		JSONObject c = find(currencies, "cuid", cuid);
		if (c == null) throw new Fail("-1", "幣別不存在");
		return c;
	}

	/** The element of list whose key equals value, or null. */
	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
		return null;
	}

	private static JSONObject mustFind(List<JSONObject> list, String uid) {
		JSONObject o = find(list, "uid", uid);
		if (o == null) throw new Fail("-4", "資料不存在");
		return o;
	}

	/** Copies fields from src into dst as strings, def where src lacks one (null keeps dst's value). */
	private static JSONObject fill(JSONObject dst, JSONObject src, String[] fields, String def) throws JSONException {
		for (String f : fields)
			if (src != null && src.has(f)) dst.put(f, src.optString(f));
			else if (def != null) dst.put(f, def);
		return dst;
	}

	private JSONObject updateItem(User u, String action, String level, JSONObject r) throws JSONException {
		boolean top = level.equals("2");
		List<JSONObject> list = top ? u.tops : u.trees;
		JSONObject it;
		if (action.equals("NEW")) {
			it = fill(new JSONObject().put("uid", newUid()), r, top ? TOP_FIELDS : TREE_FIELDS, "");
			if (it.getString("ztypename").isEmpty()) throw new Fail("-1", "科目名稱不得為空值");
			if (top ? !Arrays.asList("1", "2", "23").contains(it.getString("ptopid")) : find(u.tops, "uid", it.getString("ptopid")) == null)
				throw new Fail("-1", "上層科目不存在");
			if (it.getString(top ? "zenable" : "zcomuse").isEmpty()) it.put(top ? "zenable" : "zcomuse", "Y");
			list.add(it);
			return ok("新增成功").put("uid", it.getString("uid"));
		}
		it = mustFind(list, r.optString("uid"));
		if (action.equals("EDIT")) {
			fill(it, r, top ? TOP_FIELDS : TREE_FIELDS, null);
			return ok("修改成功").put("uid", it.getString("uid"));
		}
		String uid = it.getString("uid");
		boolean used = top && find(u.trees, "ptopid", uid) != null;
		for (JSONObject e : u.entries) used |= e.optString(top ? "ptopid" : "pitemid").equals(uid);
		if (used) throw new Fail("-124", "此科目已經被使用中,不能刪除");
		list.remove(it);
		return ok("刪除成功").put("uid", uid);
	}

	private JSONArray boxLocs(JSONObject box, int max) throws JSONException {
		double n = box.getDouble("NE_Lat"), e = box.getDouble("NE_Lng"), s = box.getDouble("SW_Lat"), w = box.getDouble("SW_Lng");
		JSONArray out = new JSONArray();
		for (JSONObject l : sysLocs) {
			double lat = Double.parseDouble(l.getString("lat")), lng = Double.parseDouble(l.getString("lng"));
			if (lat >= s && lat <= n && lng >= w && lng <= e && out.length() < max) out.put(l);
		}
		return out;
	}

	private JSONObject updateSysLoc(User u, JSONObject r) throws JSONException {
		JSONObject l = fill(new JSONObject().put("uid", newUid()), r, LOC_FIELDS, "");
		if (l.getString("name").isEmpty()) throw new Fail("-1", "地點名稱不得為空值");
		number(l.getString("lat"), "lat");
		number(l.getString("lng"), "lng");
		sysLocs.add(l);
		u.locs.add(new JSONObject().put("uid", newUid()).put("location", l.getString("uid")).put("ifuse", "Y"));
		return ok("新增成功").put("uid", l.getString("uid"));
	}

	private JSONObject updateUserLoc(User u, String action, JSONObject r) throws JSONException {
		if (action.equals("REMOVE")) {
			u.locs.remove(mustFind(u.locs, r.optString("uid")));
			return ok("刪除成功");
		}
		String location = r.optString("location");
		mustFind(sysLocs, location);
		JSONObject l = find(u.locs, "location", location);
		if (l == null) u.locs.add(l = new JSONObject().put("uid", newUid()).put("location", location));
		l.put("ifuse", r.optString("ifuse", "Y").isEmpty() ? "Y" : r.optString("ifuse", "Y"));
		return ok("新增成功").put("uid", l.getString("uid"));
	}

	private static BigDecimal number(String s, String field) {
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("-1", field + " 不是數字");
		}
	}

	/** maxRecs: no limit when empty. */
	private static int count(String s) {
		return s == null || s.isEmpty() ? Integer.MAX_VALUE : number(s, "maxRecs").intValue();
	}

	private static BigDecimal money(String s) { return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : number(s, "金額"); }

	/** Sets an account's fields from r (all of them when fresh, else only those r has) and checks them. */
	private JSONObject accountFrom(JSONObject acc, JSONObject r, boolean fresh) throws JSONException {
		fill(acc, r, ACC_FIELDS, fresh ? "" : null);
		if (acc.getString("zdefmoney").isEmpty()) acc.put("zdefmoney", "0");
		if (acc.getString("zstatus").isEmpty()) acc.put("zstatus", "OPEN");
		if (acc.getString("zaccname").isEmpty()) throw new Fail("-1", "名稱未填寫");
		if (!Arrays.asList("1", "2", "3", "4").contains(acc.getString("pgbaccid"))) throw new Fail("-1", "帳戶類型錯誤");
		currency(acc.getString("pgcurrency"));
		number(acc.getString("zdefmoney"), "zdefmoney");
		return acc;
	}

	private JSONObject accountOut(User u, JSONObject a) throws JSONException {
		String uid = a.getString("uid");
		BigDecimal bal = money(a.getString("zdefmoney"));
		for (JSONObject e : u.entries) {
			String type = e.getString("ztype");
			if (type.equals("INC") && e.optString("paccid").equals(uid)) bal = bal.add(money(e.optString("zmoney")));
			if (type.equals("EXP") && e.optString("paccid").equals(uid)) bal = bal.subtract(money(e.optString("zmoney")));
			if (type.equals("TRANS") && e.optString("pfromaccid").equals(uid))
				bal = bal.subtract(money(e.optString("zmoney"))).subtract(money(e.optString("zfee")));
			if (type.equals("TRANS") && e.optString("ptoaccid").equals(uid)) bal = bal.add(money(e.optString("ztomoney")));
		}
		JSONObject mine = currency(a.getString("pgcurrency")), user = currency(u.p.getString("currency"));
		BigDecimal excg = bal.multiply(money(mine.getString("rate"))).divide(money(user.getString("rate")),
				Integer.parseInt(user.getString("decimal")), RoundingMode.HALF_UP);
		return new JSONObject(a.toString()).put("pgbaccid_string", ACC_TYPES[Integer.parseInt(a.getString("pgbaccid"))])
				.put("zbalance", bal.stripTrailingZeros().toPlainString()).put("zbalance_excg", excg.toPlainString());
	}

	private JSONObject updateAccount(User u, String action, JSONObject r) throws JSONException {
		if (action.equals("NEW")) {
			JSONObject a = accountFrom(new JSONObject().put("uid", newUid()), r, true);
			if (a.getString("zorder").isEmpty()) a.put("zorder", String.valueOf(u.accounts.size() + 1));
			u.accounts.add(a);
			return ok("新增成功").put("uid", a.getString("uid"));
		}
		JSONObject a = mustFind(u.accounts, r.optString("uid"));
		String uid = a.getString("uid");
		if (action.equals("EDIT")) {
			JSONObject edited = accountFrom(new JSONObject(a.toString()), r, false);
			u.accounts.set(u.accounts.indexOf(a), edited);
			return ok("修改成功").put("uid", uid);
		}
		for (JSONObject e : u.entries)
			if (e.optString("paccid").equals(uid) || e.optString("pfromaccid").equals(uid) || e.optString("ptoaccid").equals(uid))
				throw new Fail("-124", "此帳戶已有帳目使用中,不能刪除");
		u.accounts.remove(a);
		return ok("刪除成功").put("uid", uid);
	}

	/** A date's day as yyyy-MM-dd ("2024-3-5 10:00" gives "2024-03-05"), or null when it has none. */
	private static String day(String s) {
		String[] a = s.trim().split("[-/ T:]");
		try {
			return String.format("%04d-%02d-%02d", Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private JSONArray book(User u, JSONObject r) {
		String top = r.optString("topItem", "-1"), acc = r.optString("accountId");
		String from = r.optString("startDate").isEmpty() ? null : day(r.optString("startDate"));
		String to = r.optString("endDate").isEmpty() ? null : day(r.optString("endDate"));
		int max = count(r.optString("maxRecs"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject e : u.entries) {
			String d = day(e.optString("zdate"));
			if ((from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0)
					&& (top.isEmpty() || top.equals("-1") || e.optString("ptopid").equals(top))
					&& (acc.isEmpty() || acc.equals(e.optString("paccid")) || acc.equals(e.optString("pfromaccid"))
							|| acc.equals(e.optString("ptoaccid"))))
				out.add(e);
		}
		out.sort(Comparator.comparing(e -> day(e.optString("zdate"))));
		return new JSONArray(out.subList(0, Math.min(max, out.size())));
	}

	private JSONObject updateBook(User u, String action, JSONObject r) throws JSONException {
		if (action.equals("DELE")) {
			u.entries.remove(mustFind(u.entries, r.optString("uid")));
			return ok("刪除成功").put("uid", r.optString("uid"));
		}
		JSONObject old = action.equals("EDIT") ? mustFind(u.entries, r.optString("uid")) : null;
		JSONObject e = old == null ? new JSONObject() : new JSONObject(old.toString()); // EDIT keeps what r leaves out
		for (Iterator<String> it = r.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.equals("wid") && !r.isNull(k)) e.put(k, r.optString(k));
		}
		e.put("uid", old == null ? newUid() : old.getString("uid"));
		String type = e.optString("ztype");
		if (!Arrays.asList("EXP", "INC", "TRANS").contains(type)) throw new Fail("-1", "ztype 錯誤");
		if (day(e.optString("zdate")) == null) throw new Fail("-1", "日期錯誤");
		number(e.optString("zmoney"), "zmoney");
		for (String k : type.equals("TRANS") ? new String[] { "pfromaccid", "ptoaccid" } : new String[] { "paccid" })
			if (find(u.accounts, "uid", e.optString(k)) == null) throw new Fail("-1", "帳戶不存在");
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("zexpnote", "");
		defaults.put("property", "");
		if (type.equals("EXP")) defaults.put("zifins", "N");
		if (u.images.containsKey(e.optString("pimguid"))) e.put("pimgurl", baseUrl().replace("/api/", "/img/") + e.optString("pimguid"));
		if (!type.equals("TRANS")) defaults.put("pimgurl", "");
		if (type.equals("TRANS")) {
			defaults.put("zfee", "0");
			defaults.put("ztomoney", e.getString("zmoney"));
		}
		for (Map.Entry<String, String> d : defaults.entrySet())
			if (e.optString(d.getKey()).isEmpty()) e.put(d.getKey(), d.getValue());
		money(e.optString("zfee"));
		money(e.optString("ztomoney"));
		if (old == null) u.entries.add(e);
		else u.entries.set(u.entries.indexOf(old), e);
		return ok(old == null ? "新增成功" : "修改成功").put("uid", e.getString("uid"));
	}

	private JSONObject payment(User u, JSONObject pay) throws JSONException {
		String t = pay.optString("transaction"), type = pay.optString("type");
		if (t.isEmpty() || !Arrays.asList("Y", "M").contains(type)) throw new Fail("-1", "付款資料錯誤");
		JSONObject old = payments.get(t);
		String status;
		if (old == null) {
			payments.put(t, new JSONObject(pay.toString()).put("owner", u.p.getString("uid")));
			LocalDate base = LocalDate.now(), vip = u.p.optString("vip_date").isEmpty() ? null : LocalDate.parse(u.p.getString("vip_date"));
			if (vip != null && vip.isAfter(base)) base = vip;
			u.p.put("grade", "V").put("vip_date", (type.equals("Y") ? base.plusYears(1) : base.plusMonths(1)).toString());
			status = "1";
		} else if (!old.getString("owner").equals(u.p.getString("uid"))) {
			status = "-1";
		} else {
			JSONObject same = new JSONObject(pay.toString()).put("owner", old.getString("owner"));
			boolean equal = same.length() == old.length();
			for (Iterator<String> it = old.keys(); it.hasNext();) {
				String k = it.next();
				equal &= old.optString(k).equals(same.optString(k, null));
			}
			status = equal ? "2" : "-2";
		}
		return ok("付款資料已處理").put("status", status);
	}
}
