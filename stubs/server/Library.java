/*
 * Stands in for the back end's word store: the dictionary entries, the books made of them, and the
 * files the app downloads for a book (words.db zipped, images.db), built from the server's data file
 * with the schema that WordDatabase reads. Text columns are stored as UTF-8 bytes, the word-data
 * encoding of JniApi.getData/sendData.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Library {
	private static final String[] WORDS_SCHEMA = {
			"CREATE TABLE Words(id text,word blob,phon blob,exp blob,unit integer,tiny blob,pos blob,liju blob, imagekey text, lazyload integer DEFAULT 0, tombstone integer DEFAULT 0)",
			"CREATE TABLE app_config (key text,value text)",
			"CREATE UNIQUE INDEX key_idx ON app_config(key)",
			"CREATE UNIQUE INDEX Words_idx ON Words(id)"};
	private static final String[] IMAGES_SCHEMA = {
			"CREATE TABLE images(id text, imagefile blob)",
			"CREATE TABLE app_config(key text, value text)"};

	private final JsonObject words;
	final Map<String, JsonObject> books = new LinkedHashMap<>();
	private final Map<String, byte[]> wordsZips = new LinkedHashMap<>();
	private final Map<String, byte[]> imageDbs = new LinkedHashMap<>();

	Library(JsonObject data) {
		words = data.getAsJsonObject("words");
		for (JsonElement e : data.getAsJsonArray("books")) {
			books.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
	}

	/** The book's zipped words.db, made on first use. */
	synchronized byte[] wordsZip(String id) throws Exception {
		if (!wordsZips.containsKey(id)) {
			wordsZips.put(id, buildWordsZip(books.get(id)));
		}
		return wordsZips.get(id);
	}

	/** The book's images.db, made on first use. */
	synchronized byte[] imagesDb(String id) throws Exception {
		if (!imageDbs.containsKey(id)) {
			imageDbs.put(id, buildImagesDb(books.get(id)));
		}
		return imageDbs.get(id);
	}

	JsonObject entry(String word) {
		if (!words.has(word.trim().toLowerCase(Locale.ROOT))) {
			return null;
		}
		return words.getAsJsonObject(word.trim().toLowerCase(Locale.ROOT));
	}

	static boolean isFree(JsonObject book) {
		return book.get("gold").getAsInt() <= 0 && book.get("price").getAsDouble() <= 0;
	}

	static String cardId(String bookId, String word) {
		return UUID.nameUUIDFromBytes((bookId + "/" + word).getBytes(StandardCharsets.UTF_8)).toString();
	}

	List<String> bookWords(JsonObject book) {
		List<String> list = new ArrayList<>();
		for (JsonElement unit : book.getAsJsonArray("units")) {
			for (JsonElement w : unit.getAsJsonArray()) {
				list.add(w.getAsString());
			}
		}
		return list;
	}

	/** Book info as BookEntity's JSON: every key WordDatabase.parseBookInfo requires, meta as a JSON text. */
	JsonObject bookInfo(JsonObject book, boolean purchased) {
		return bookInfo(book.get("id").getAsString(), book.get("name").getAsString(), book.get("desc").getAsString(), book.get("category").getAsString(),
				book.get("gold").getAsInt(), book.get("price").getAsDouble(), purchased, book.getAsJsonArray("units").size(),
				bookWords(book).size());
	}

	static JsonObject bookInfo(String id, String name, String desc, String category, int gold, double price, boolean purchased,
			int units, int wordCount) {
		JsonObject meta = new JsonObject();
		meta.addProperty("unitcount", units);
		meta.addProperty("wordcount", wordCount);
		JsonObject info = new JsonObject();
		info.addProperty("id", id);
		info.addProperty("name", name);
		info.addProperty("desc", desc);
		info.addProperty("lang", "en");
		info.addProperty("category", category);
		info.addProperty("type", 0);
		info.addProperty("gold", gold);
		info.addProperty("purchased", purchased);
		info.addProperty("meta", meta.toString());
		info.addProperty("price", price);
		return info;
	}

	/** Phonetics as the app reads them: a UK and a US reading in their tags. */
	static String phon(JsonObject entry) {
		return "<uk>/" + entry.get("uk").getAsString() + "/</uk><us>/" + entry.get("us").getAsString() + "/</us>";
	}

	static JsonArray liju(JsonObject entry) {
		JsonArray list = new JsonArray();
		for (JsonElement e : entry.getAsJsonArray("ex")) {
			JsonArray pair = e.getAsJsonArray();
			JsonObject item = new JsonObject();
			item.addProperty("sentence", pair.get(0).getAsString());
			item.addProperty("trans", pair.get(1).getAsString());
			list.add(item);
		}
		return list;
	}

	/** The explanation reply of dicts/explain (DictExplainFetcher.parseExplainJson reads every key). */
	static JsonObject explain(String word, JsonObject entry) {
		StringBuilder defs = new StringBuilder("<div class=\"exp\"><i>" + esc(entry.get("pos").getAsString()) + "</i><ol>");
		for (JsonElement d : entry.getAsJsonArray("defs")) {
			defs.append("<li>").append(esc(d.getAsString())).append("</li>");
		}
		defs.append("</ol></div>");
		StringBuilder examples = new StringBuilder("<div class=\"exp\">");
		for (JsonElement e : entry.getAsJsonArray("ex")) {
			examples.append("<p>").append(esc(e.getAsJsonArray().get(0).getAsString())).append("<br/>")
					.append(esc(e.getAsJsonArray().get(1).getAsString())).append("</p>");
		}
		examples.append("</div>");
		JsonArray sections = new JsonArray();
		sections.add(section(defs.toString(), "basic", "ExpBasic", "Definitions"));
		sections.add(section(examples.toString(), "liju", "ExpLiju", "Examples"));
		JsonObject root = new JsonObject();
		root.addProperty("soughtword", word);
		root.addProperty("phonitic", phon(entry));
		root.addProperty("tinyexp", esc(entry.get("tiny").getAsString()));
		root.add("sections", sections);
		return root;
	}

	private static JsonObject section(String html, String libid, String divid, String name) {
		JsonObject s = new JsonObject();
		s.addProperty("html", html);
		s.addProperty("libid", libid);
		s.addProperty("divid", divid);
		s.addProperty("name", name);
		return s;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Entries for the prefix or spelling-suggestion lists: the keys parseSuggestions reads. */
	JsonArray suggestions(String word, boolean prefix) {
		String w = word.trim().toLowerCase(Locale.ROOT);
		List<String> found = new ArrayList<>();
		for (String key : words.keySet()) {
			if (prefix ? w.length() > 0 && key.startsWith(w) : editDistance(key, w) > 0 && editDistance(key, w) <= 2) {
				found.add(key);
			}
		}
		// prefix matches alphabetically, spelling matches nearest first
		found.sort(prefix ? null : java.util.Comparator.comparingInt((String key) -> editDistance(key, w)).thenComparing(key -> key));
		JsonArray list = new JsonArray();
		for (String key : found.subList(0, Math.min(10, found.size()))) {
			JsonObject item = new JsonObject();
			item.addProperty("hlword", key);
			item.addProperty("recordid", key);
			list.add(item);
		}
		return list;
	}

	private static int editDistance(String a, String b) {
		int[] row = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) row[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diag = row[0];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int up = row[j];
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diag = up;
			}
		}
		return row[b.length()];
	}

	/** One reply item of GetWordDetails: no exp and tiny for a word the dictionary lacks. */
	JsonObject details(String word) {
		JsonObject d = new JsonObject();
		JsonObject entry = entry(word);
		if (entry == null) {
			return d;
		}
		d.addProperty("exp", explain(word, entry).toString());
		d.addProperty("tiny", entry.get("tiny").getAsString());
		d.addProperty("phon", phon(entry));
		d.addProperty("liju", liju(entry).toString());
		if (entry.get("pic").getAsString().length() > 0) {
			d.addProperty("imagekey", word);
		}
		return d;
	}

	byte[] picture(String word) throws IOException {
		JsonObject entry = entry(word);
		return entry == null || entry.get("pic").getAsString().isEmpty() ? null : png(entry.get("pic").getAsString());
	}

	/** Draws a 200x200 picture: one circle of the word's colour ("#rgb") on white. */
	private static byte[] png(String colour) throws IOException {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.decode(colour));
		g.fillOval(20, 20, 160, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private interface Fill {
		void into(Connection c) throws Exception;
	}

	/** Makes an SQLite file with the given schema and rows and returns its bytes. */
	private static byte[] sqlite(String[] schema, Fill fill) throws Exception {
		Path file = Files.createTempFile("stand-in", ".db");
		Files.delete(file);
		// org.xerial:sqlite-jdbc; its driver is named rather than found through DriverManager, which
		// refuses drivers of another class loader (the test runner's sandbox).
		Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
		try (Connection c = driver.connect("jdbc:sqlite:" + file, new Properties())) {
			try (Statement s = c.createStatement()) {
				for (String sql : schema) s.execute(sql);
			}
			c.setAutoCommit(false);
			fill.into(c);
			c.commit();
		}
		byte[] bytes = Files.readAllBytes(file);
		Files.delete(file);
		return bytes;
	}

	private static void config(Connection c, String key, String value) throws Exception {
		try (PreparedStatement p = c.prepareStatement("INSERT INTO app_config (key, value) VALUES (?, ?)")) {
			p.setString(1, key);
			p.setString(2, value);
			p.execute();
		}
	}

	private byte[] buildWordsZip(final JsonObject book) throws Exception {
		final String id = book.get("id").getAsString();
		byte[] db = sqlite(WORDS_SCHEMA, c -> {
			try (PreparedStatement p = c.prepareStatement("INSERT INTO Words (id, word, phon, exp, unit, tiny, pos, liju, imagekey, lazyload, tombstone) VALUES (?,?,?,?,?,?,?,?,?,0,0)")) {
				JsonArray units = book.getAsJsonArray("units");
				for (int unit = 0; unit < units.size(); unit++) {
					for (JsonElement w : units.get(unit).getAsJsonArray()) {
						String word = w.getAsString();
						JsonObject entry = entry(word);
						p.setString(1, cardId(id, word));
						p.setBytes(2, utf8(word));
						p.setBytes(3, utf8(phon(entry)));
						p.setBytes(4, utf8(explain(word, entry).toString()));
						p.setInt(5, unit);
						p.setBytes(6, utf8(entry.get("tiny").getAsString()));
						p.setBytes(7, utf8(entry.get("pos").getAsString()));
						p.setBytes(8, utf8(liju(entry).toString()));
						p.setString(9, entry.get("pic").getAsString().isEmpty() ? "" : cardId(id, word));
						p.execute();
					}
				}
			}
			config(c, "bookinfo", bookInfo(book, true).toString());
			config(c, "updatedtime", book.get("updated").getAsString());
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("words.db"));
			zip.write(db);
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private byte[] buildImagesDb(final JsonObject book) throws Exception {
		final String id = book.get("id").getAsString();
		return sqlite(IMAGES_SCHEMA, c -> {
			try (PreparedStatement p = c.prepareStatement("INSERT INTO images (id, imagefile) VALUES (?, ?)")) {
				for (String word : bookWords(book)) {
					byte[] png = picture(word);
					if (png != null) {
						p.setString(1, cardId(id, word));
						p.setBytes(2, png);
						p.execute();
					}
				}
			}
			config(c, "updatedtime", book.get("updated").getAsString());
		});
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
