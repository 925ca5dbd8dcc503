/*
 * Stands in for the app's own back end, which can't be had: every host the code names
 * (api.*.example, www.reciteapp.example) is this one server once the app is pointed at it with the
 * system property recite.server. It answers each route the app calls with the
 * shapes its parsing code reads, over its own small data (data.json beside this file): accounts and
 * tokens, profile, nickname and avatar, daily check-in, gold, the book catalogue and each book's
 * files, study lists, the dictionary, speech, update check, feedback, redeem codes and Weibo's
 * exchange of a sign-in code for a token. Payment answers unpaid. The sync gateway is not served.
 * State lives in memory for the server's life.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer implements HttpHandler {
	private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final class User {
		String id, username, password, nickname, email, gender;
		int gold, checkinDays;
		LocalDate lastCheckin;
		byte[] avatar;
		final Set<String> purchased = new HashSet<>();
		JsonArray studylists = new JsonArray();
	}

	private final JsonObject data;
	private final Library library;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, String> openIds = new HashMap<>();
	private final Map<String, Integer> codeUses = new HashMap<>();
	private int nextUserId = 1001;

	private StandInServer(JsonObject data) {
		this.data = data;
		library = new Library(data);
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject j = e.getAsJsonObject();
			User u = new User();
			u.id = j.get("userid").getAsString();
			u.username = j.get("username").getAsString();
			u.password = j.get("password").getAsString();
			u.nickname = j.get("nickname").getAsString();
			u.email = j.get("email").getAsString();
			u.gender = j.get("gender").getAsString();
			u.gold = j.get("gold").getAsInt();
			u.studylists = j.getAsJsonArray("studylists");
			users.put(u.id, u);
			nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
		}
		for (JsonElement e : data.getAsJsonArray("redeemCodes")) {
			codeUses.put(e.getAsJsonObject().get("code").getAsString().toUpperCase(Locale.ROOT), e.getAsJsonObject().get("uses").getAsInt());
		}
	}

	/** Starts a server with fresh state on a free loopback port and returns its base URL. */
	public static String start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new StandInServer(JsonParser.parseString(readData()).getAsJsonObject()));
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Runs the server until the process is stopped and prints its base URL. */
	public static void main(String[] args) throws Exception {
		System.out.println(start());
		Thread.currentThread().join();
	}

	/** The file named by recite.server.data, else data.json from the class path. */
	private static String readData() throws IOException {
		String path = System.getProperty("recite.server.data");
		try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
			if (path == null && in != null) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		File file = new File(path);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static final class Reply {
		int code;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply json(int code, Object body) {
		return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** An error reply in the envelope the client's Envelope/Body read. */
	private static Reply error(int code, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("message", message);
		JsonObject envelope = new JsonObject();
		envelope.add("body", body);
		return json(code, envelope);
	}

	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Number) o.addProperty((String) pairs[i], (Number) v);
			else if (v instanceof Boolean) o.addProperty((String) pairs[i], (Boolean) v);
			else if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
			else o.addProperty((String) pairs[i], (String) v);
		}
		return o;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex);
		} catch (Exception e) {
			reply = error(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean noBody = reply.body == null || reply.body.length == 0 || reply.code == 304;
		ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
		if (!noBody) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
		boolean post = ex.getRequestMethod().equals("POST");
		Map<String, String> q = form(uri.getRawQuery());
		String token = token(ex);
		User user = token == null ? null : users.get(tokens.get(token));
		byte[] body = ex.getRequestBody().readAllBytes();

		if (path.startsWith("/api/v2/dicts/")) {
			return dictionary(path, uri.getRawPath(), q);
		}
		if (path.startsWith("/api/v2/auth/resetpassword/")) {
			return resetPassword(URLDecoder.decode(uri.getRawPath().substring(uri.getRawPath().lastIndexOf('/') + 1), StandardCharsets.UTF_8));
		}
		if (path.startsWith("/download/")) {
			return apk();
		}
		switch (path) {
			case "/api/v2/speech/speak":
				return speak(form(new String(body, StandardCharsets.UTF_8)));
			case "/api/v2/auth/authorize":
				return login(q.get("username"), q.get("password"));
			case "/api/v2/auth/newaccount":
				return register(q.get("username"), q.get("password"));
			case "/api/v2/auth/loginaccountwithopenid":
				return openIdLogin(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			case "/api/v2/auth/refreshsynclogin":
				return user == null ? error(401, "Please log in.") : json(200, new JsonObject());
			case "/api/v3/user/profile":
				return user == null ? error(401, "Please log in.") : json(200, loginReply(user, token));
			case "/api/v3/user/nickname":
				return user == null ? error(401, "Please log in.") : nickname(user, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			case "/api/v3/user/checkin":
				return user == null ? error(401, "Please log in.") : post ? checkin(user) : json(200, obj("count", user.checkinDays, "goldcount", user.gold));
			case "/api/v3/user/usercoin":
				return user == null ? error(401, "Please log in.") : post ? addGold(user, form(new String(body, StandardCharsets.UTF_8))) : json(200, obj("count", user.gold));
			case "/api/v3/user/avatar":
				return post ? uploadAvatar(user, ex, body) : avatar(users.get(q.get("userid")));
			case "/api/v2/studyword/getbooklist":
				return bookList(user);
			case "/api/v2/studyword/getversions":
				return versions(q.get("id"));
			case "/api/v2/studyword/getwords":
				return words(user, q.get("bookid"));
			case "/api/v2/studyword/getwordimages":
				return images(user, q.get("bookid"), ex);
			case "/api/v2/studyword/redeembook":
				return redeem(user, q.get("redeemcode"), q.get("bookid"));
			case "/api/v2/studyword/feedback":
				return json(200, new JsonObject());
			case "/api/v2/studyword/getworddetails":
				return wordDetails(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
			case "/api/v2/customize/categories":
				return new Reply(200, "text/plain; charset=utf-8", data.get("studylistCategory").getAsString().getBytes(StandardCharsets.UTF_8));
			case "/api/v2/customize/diff":
				return user == null ? error(401, "Please log in.") : diff(user, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			case "/api/v2/appsupport/checkversion":
				return checkVersion(ex);
			case "/oauth2/access_token":
				// Weibo's exchange of the sign-in code: the code stands for the token and the uid.
				String code = form(new String(body, StandardCharsets.UTF_8)).get("code");
				// Weibo checks client_id, client_secret, grant_type and redirect_uri and accepts
				// each code once; this stub reads only code, from a request of any method, so a
				// code used any number of times always yields a token. Weibo's reply also carries
				// expires_in beside access_token and uid, and this one does not.
				return json(200, obj("access_token", code, "uid", code));
			case "/payment/mobile_coin_list":
				return json(200, data.getAsJsonArray("coinProducts"));
			case "/payment/mobile_recite_purchase":
				return purchase();
			default:
				return error(404, "No such route: " + uri.getPath());
		}
	}

	/** Parses a query or form body; keys are lower-cased, values decoded once. */
	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * The caller's token when the Authorization header ("QYN " + Base64 of {userid, token, urlsign,
	 * t}) names an issued token of that user and urlsign is the MD5 of this request's path and query.
	 */
	private synchronized String token(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("QYN ")) {
			return null;
		}
		try {
			JsonObject auth = JsonParser.parseString(new String(Base64.getDecoder().decode(header.substring(4).trim()), StandardCharsets.UTF_8)).getAsJsonObject();
			URI uri = ex.getRequestURI();
			String signed = uri.getPath() + (uri.getQuery() != null ? "?" + uri.getRawQuery() : "");
			String token = auth.has("token") ? auth.get("token").getAsString() : null;
			if (token == null || !auth.has("userid") || !auth.has("urlsign") || !md5(signed).equalsIgnoreCase(auth.get("urlsign").getAsString())
					|| !auth.get("userid").getAsString().equals(tokens.get(token))) {
				return null;
			}
			return token;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- accounts

	/** The login reply: ids and token as strings, the profile nested. */
	private static JsonObject loginReply(User u, String token) {
		return obj("userid", u.id, "token", token, "username", u.username,
				"profile", obj("nickname", u.nickname, "email", u.email, "gender", u.gender));
	}

	private synchronized String issueToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return token;
	}

	private synchronized User findUser(String name) {
		for (User u : users.values()) {
			if (name != null && (u.username.equalsIgnoreCase(name.trim()) || u.email.equalsIgnoreCase(name.trim()))) {
				return u;
			}
		}
		return null;
	}

	private synchronized User newUser(String username, String password, String nickname) {
		User u = new User();
		u.id = String.valueOf(nextUserId++);
		u.username = username;
		u.password = password;
		u.nickname = nickname;
		u.email = username.contains("@") ? username : "";
		u.gender = "";
		users.put(u.id, u);
		return u;
	}

	private Reply login(String username, String password) {
		User u = findUser(username);
		if (u == null || !u.password.equals(password)) {
			return error(401, "Wrong user name or password.");
		}
		return json(200, loginReply(u, issueToken(u)));
	}

	private synchronized Reply register(String username, String password) {
		if (findUser(username) != null) {
			return error(409, "This user name is taken.");
		}
		User u = newUser(username, password, username);
		return json(200, loginReply(u, issueToken(u)));
	}

	private synchronized Reply openIdLogin(JsonObject req) {
		String type = req.get("openid_type").getAsString();
		String openId = req.has("openid") ? req.get("openid").getAsString() : "";
		String accessToken = req.has("openid_accesstoken") ? req.get("openid_accesstoken").getAsString() : "";
		if (openId.isEmpty() || accessToken.isEmpty()) {
			return error(401, "The sign-in service gave no account.");
		}
		User u = users.get(openIds.get(type + ":" + openId));
		if (u == null) {
			u = newUser(type + "_" + openId, UUID.randomUUID().toString(), type + " user");
			openIds.put(type + ":" + openId, u.id);
		}
		return json(200, loginReply(u, issueToken(u)));
	}

	private synchronized Reply resetPassword(String name) {
		User u = findUser(name);
		if (u == null) {
			return error(404, "No such user.");
		}
		if (u.email.isEmpty()) {
			return new Reply(200, "text/plain; charset=utf-8",
					"This account has no e-mail address; please sign in with the service you registered with.".getBytes(StandardCharsets.UTF_8));
		}
		String masked = u.email.charAt(0) + "***" + u.email.substring(u.email.indexOf('@'));
		return new Reply(200, "text/plain; charset=utf-8",
				("A link to reset your password has been sent to " + masked + ".").getBytes(StandardCharsets.UTF_8));
	}

	private synchronized Reply nickname(User u, JsonObject req) {
		String name = req.get("nickname").getAsString().trim();
		String email = req.has("email") ? req.get("email").getAsString().trim() : u.email;
		if (name.isEmpty()) {
			return error(400, "The nickname is empty.");
		}
		if (name.equals(u.nickname) && email.equals(u.email)) {
			return new Reply(304, "text/plain", null);
		}
		u.nickname = name;
		u.email = email;
		return json(200, new JsonObject());
	}

	private synchronized Reply uploadAvatar(User u, HttpExchange ex, byte[] body) {
		if (u == null) {
			return error(401, "Please log in.");
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type.indexOf("boundary=");
		byte[] file = filePart(body, type.substring(at + 9).replace("\"", "").split(";")[0].trim(), "FileBody");
		if (file == null || file.length == 0 || imageType(file) == null) {
			return error(400, "The FileBody part holds no picture.");
		}
		u.avatar = file;
		return json(201, new JsonObject());
	}

	/** The content of the multipart part with the given name, or null. */
	private static byte[] filePart(byte[] body, String boundary, String name) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"" + name + "\"")) {
				String content = part.substring(headEnd + 4);
				if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	private static String imageType(byte[] b) {
		if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return null;
	}

	/** The user's uploaded picture; 404 when there is none. */
	private Reply avatar(User u) {
		return u == null || u.avatar == null ? error(404, "No picture.") : new Reply(200, imageType(u.avatar), u.avatar);
	}

	// ---- check-in and gold

	/** Checks in once a day (count of days, gold paid). */
	private synchronized Reply checkin(User u) {
		LocalDate today = LocalDate.now();
		if (today.equals(u.lastCheckin)) {
			return json(409, obj("count", u.checkinDays, "goldcount", u.gold));
		}
		u.lastCheckin = today;
		u.checkinDays++;
		int reward = data.get("checkinReward").getAsInt();
		u.gold += reward;
		return json(200, obj("count", u.checkinDays, "goldcount", u.gold, "reward", reward));
	}

	/** Earned gold is added; a negative count spends; bought gold (101) needs a payment, which never arrives. */
	private synchronized Reply addGold(User u, Map<String, String> f) {
		int count = Integer.parseInt(f.get("count")), type = Integer.parseInt(f.get("type"));
		if (type == 101) {
			return error(402, "No payment was made for this gold.");
		}
		if (u.gold + count < 0) {
			return error(402, "Not enough gold.");
		}
		u.gold += count;
		return json(200, obj("count", u.gold));
	}

	// ---- books

	private JsonArray studylists(User u) {
		return u == null ? new JsonArray() : u.studylists;
	}

	private synchronized Reply bookList(User u) throws Exception {
		Map<String, JsonArray> categories = new LinkedHashMap<>();
		for (JsonObject book : library.books.values()) {
			categories.computeIfAbsent(book.get("category").getAsString(), k -> new JsonArray())
					.add(library.bookInfo(book, u != null && u.purchased.contains(book.get("id").getAsString())));
		}
		for (JsonElement e : studylists(u)) {
			JsonObject list = e.getAsJsonObject();
			int n = list.getAsJsonArray("words").size();
			categories.computeIfAbsent(data.get("studylistCategory").getAsString(), k -> new JsonArray())
					.add(Library.bookInfo("studylist|" + list.get("id").getAsString(), list.get("name").getAsString(),
							n + " words from your study list.", data.get("studylistCategory").getAsString(), 0, 0, true, (n + 29) / 30, n));
		}
		JsonArray reply = new JsonArray();
		for (Map.Entry<String, JsonArray> c : categories.entrySet()) {
			reply.add(obj("Key", c.getKey(), "Value", c.getValue()));
		}
		return json(200, reply);
	}

	private Reply versions(String id) {
		JsonObject book = library.books.get(id);
		if (book == null) {
			return error(404, "No such book.");
		}
		JsonArray reply = new JsonArray();
		reply.add(obj("updatedtime", book.get("updated").getAsString()));
		return json(200, reply);
	}

	/** null when the user may have the book's files, else the refusal (401 not logged in, 402 not bought). */
	private Reply access(User u, JsonObject book, boolean buy) {
		if (Library.isFree(book) || (u != null && u.purchased.contains(book.get("id").getAsString()))) {
			return null;
		}
		if (u == null) {
			return error(401, "Please log in.");
		}
		int gold = book.get("gold").getAsInt();
		if (!buy || book.get("price").getAsDouble() > 0 || u.gold < gold) {
			return error(402, "This book has not been bought.");
		}
		u.gold -= gold;
		u.purchased.add(book.get("id").getAsString());
		return null;
	}

	private synchronized Reply words(User u, String bookId) throws Exception {
		if (bookId.contains("|")) {
			if (u == null) {
				return error(401, "Please log in.");
			}
			return findList(u, bookId.substring(0, bookId.indexOf('|')), bookId.substring(bookId.indexOf('|') + 1)) == null
					? error(404, "No such word list.") : json(200, new JsonObject());
		}
		JsonObject book = library.books.get(bookId);
		if (book == null) {
			return error(404, "No such book.");
		}
		Reply refused = access(u, book, true);
		return refused != null ? refused : new Reply(200, "application/zip", library.wordsZip(bookId));
	}

	/** images.db whole, or from the asked offset (206) when If-Range still names its Last-Modified. */
	private synchronized Reply images(User u, String bookId, HttpExchange ex) throws Exception {
		JsonObject book = library.books.get(bookId);
		if (book == null) {
			return error(404, "No such book.");
		}
		Reply refused = access(u, book, false);
		if (refused != null) {
			return refused;
		}
		byte[] db = library.imagesDb(bookId);
		String modified = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(
				LocalDateTime.parse(book.get("updated").getAsString(), UPDATED).atOffset(ZoneOffset.UTC));
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		Reply reply = new Reply(200, "application/octet-stream", db);
		if (range != null && modified.equals(ifRange)) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			int to = db.length - 1;
			if (from >= db.length) {
				reply = error(416, "Range not satisfiable.");
				reply.headers.put("Content-Range", "bytes */" + db.length);
			} else {
				reply = new Reply(206, "application/octet-stream", Arrays.copyOfRange(db, from, to + 1));
				reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + db.length);
			}
		}
		reply.headers.put("Last-Modified", modified);
		reply.headers.put("Accept-Ranges", "bytes");
		return reply;
	}

	private synchronized Reply redeem(User u, String code, String bookId) {
		JsonObject book = library.books.get(bookId);
		String key = code.trim().toUpperCase(Locale.ROOT);
		String message;
		boolean ok = false;
		if (u == null) {
			message = "Please log in to redeem a code.";
		} else if (book == null || !codeUses.containsKey(key)) {
			message = "This code is not valid.";
		} else if (!codeFor(key).equals(bookId)) {
			message = "This code is for another book.";
		} else if (u.purchased.contains(bookId)) {
			ok = true;
			message = "You already have this book.";
		} else if (codeUses.get(key) <= 0) {
			message = "This code has already been used.";
		} else {
			codeUses.put(key, codeUses.get(key) - 1);
			u.purchased.add(bookId);
			ok = true;
			message = "The book is yours.";
		}
		return json(200, obj("success", ok, "message", message));
	}

	private String codeFor(String key) {
		for (JsonElement e : data.getAsJsonArray("redeemCodes")) {
			if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(key)) {
				return e.getAsJsonObject().get("book").getAsString();
			}
		}
		return "";
	}

	private Reply wordDetails(JsonArray req) {
		JsonArray reply = new JsonArray();
		for (JsonElement w : req) {
			reply.add(library.details(w.getAsString()));
		}
		return json(200, reply);
	}

	// ---- study lists

	private JsonObject findList(User u, String list, String categoryId) {
		if (!"studylist".equals(list)) {
			return null;
		}
		for (JsonElement e : u.studylists) {
			if (e.getAsJsonObject().get("id").getAsString().equals(categoryId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** What the client must add (the list's words it lacks) and remove (its words the list no longer has). */
	private synchronized Reply diff(User u, JsonObject req) {
		JsonObject list = findList(u, req.get("list").getAsString(), req.get("categoryid").getAsString());
		if (list == null) {
			return error(404, "No such word list.");
		}
		Set<String> local = new HashSet<>();
		JsonArray reply = new JsonArray();
		for (JsonElement e : req.getAsJsonArray("words")) {
			JsonObject w = e.getAsJsonObject();
			local.add(w.get("uuid").getAsString());
			boolean kept = false;
			for (JsonElement s : list.getAsJsonArray("words")) {
				kept |= s.getAsJsonObject().get("uuid").getAsString().equals(w.get("uuid").getAsString());
			}
			if (!kept) {
				reply.add(obj("diff", "delete", "uuid", w.get("uuid").getAsString()));
			}
		}
		for (JsonElement s : list.getAsJsonArray("words")) {
			if (!local.contains(s.getAsJsonObject().get("uuid").getAsString())) {
				reply.add(obj("diff", "add", "uuid", s.getAsJsonObject().get("uuid").getAsString(), "word", s.getAsJsonObject().get("word").getAsString()));
			}
		}
		return json(200, reply);
	}

	// ---- dictionary and speech

	private Reply dictionary(String path, String rawPath, Map<String, String> q) throws IOException {
		String[] parts = path.split("/");
		if (parts.length == 7 && parts[5].equals("image")) {
			// /api/v2/dicts/<lang>/image/<word>
			byte[] png = library.picture(URLDecoder.decode(rawPath.substring(rawPath.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
			return png == null ? error(404, "No picture for this word.") : new Reply(200, "image/png", png);
		}
		String word = q.get("word");
		switch (path) {
			case "/api/v2/dicts/spellsuggest":
				return json(200, library.suggestions(word, false));
			case "/api/v2/dicts/prefix":
				return json(200, library.suggestions(word, true));
			case "/api/v2/dicts/explain":
			case "/api/v2/dicts/compactexplain":
				JsonObject entry = library.entry(word);
				if (entry == null) {
					return error(404, "The word is not in the dictionary.");
				}
				if (path.endsWith("/explain")) {
					return json(200, Library.explain(word.trim(), entry));
				}
				JsonArray sections = new JsonArray();
				sections.add(obj("html", Library.esc(entry.get("tiny").getAsString())));
				return json(200, obj("sections", sections));
			default:
				return error(404, "No such route: " + path);
		}
	}

	/**
	 * Reads the text aloud as a WAV of tones, one per letter, pitched by voice (male lower, female
	 * higher). txt arrives URL-encoded twice.
	 */
	private static Reply speak(Map<String, String> f) {
		String text = URLDecoder.decode(f.get("txt"), StandardCharsets.UTF_8);
		if (text.trim().isEmpty()) {
			return error(400, "txt is empty.");
		}
		String voice = f.get("voicename");
		double base = voice.contains("female") ? 320 : voice.contains("male") ? 160 : 240;
		int rate = 16000, step = rate * 90 / 1000;
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (char ch : text.toLowerCase(Locale.ROOT).toCharArray()) {
			double freq = Character.isLetterOrDigit(ch) ? base * Math.pow(2, (ch % 26) / 24.0) : 0;
			for (int i = 0; i < step; i++) {
				double fade = Math.min(1, Math.min(i, step - i) / (step / 8.0));
				short s = (short) (freq == 0 ? 0 : Math.sin(2 * Math.PI * freq * i / rate) * 9000 * fade);
				pcm.write(s & 0xff);
				pcm.write((s >> 8) & 0xff);
			}
		}
		byte[] samples = pcm.toByteArray();
		ByteBuffer wav = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length).put(samples);
		return new Reply(200, "audio/wav", wav.array());
	}

	// ---- update and payment

	/** Offers the newer version when the client's (from its User-Agent "/key/version/id/") is older. */
	private Reply checkVersion(HttpExchange ex) {
		String[] parts = ex.getRequestHeaders().getFirst("User-Agent").split("/");
		String appKey = parts[1];
		String current = parts[2];
		JsonObject update = data.getAsJsonObject("update");
		String latest = update.get("version").getAsString();
		if (compareVersions(current, latest) >= 0) {
			return json(200, new JsonObject());
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + appKey + "-" + latest + ".apk";
		return json(200, obj("version", latest, "info", update.get("info").getAsString(), "url", url));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int r = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != r) return Integer.compare(p, r);
		}
		return 0;
	}

	/** The update package: an archive holding the release notes of the offered version. */
	private Reply apk() throws IOException {
		JsonObject update = data.getAsJsonObject("update");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("release-notes.txt"));
			zip.write((update.get("version").getAsString() + "\n" + update.get("info").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
	}

	/** The order stays unpaid: no payment service stands behind this server. */
	private static Reply purchase() {
		return error(402, "unpaid");
	}
}
