/*
 * Robolectric tests of DictExplainFetcher's explanation, suggestion and compact lookups against a
 * local HTTP server, and of its offline path through the cache HttpHelper keeps. The server starts
 * once for the class. Before each test, setUp points recite.server at it and gives JniApi the
 * application context, and tearDown closes CacheManager after each test. The helpers start an
 * asynchronous call and wait on an AtomicReference while idling the main looper, so that callbacks
 * posted to it run. Offline cases replace recite.server with a port nothing listens on.
 */
package com.altatro.dict;

import android.os.Looper;
import android.widget.TextView;

import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.HttpHelper;
import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.localhttpcache.database.CacheManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dictionary requests go to a local server through the recite.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DictExplainFetcherTest {

	private static String server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The address is kept for the whole class, and setUp sets it again before each test
		// because some tests replace the property.
		server = StandInServer.start();
	}

	@AfterClass
	public static void clearSetting() {
		System.clearProperty("recite.server");
	}

	@Before
	public void setUp() {
		JniApi.appcontext = RuntimeEnvironment.getApplication();
		System.setProperty("recite.server", server);
	}

	@After
	public void tearDown() {
		CacheManager.close();
	}

	private static HtmlExplain explain(String word) throws InterruptedException {
		final AtomicReference<HtmlExplain> result = new AtomicReference<HtmlExplain>();
		DictExplainFetcher.fetchExplain(word, 100, new DictExplainFetcher.ExplainCallback() {
			@Override
			public void onExplainReady(DBIndex index, HtmlExplain explain) {
				result.set(explain);
			}
		});
		waitFor(result);
		return result.get();
	}

	/** What the listener was told, in order, e.g. "start finish". */
	private static String suggest(String word, int type) throws InterruptedException {
		// StringBuffer and AtomicReference let callbacks hand their text to the waiting test
		// thread. onStart only appends, while each end callback sets the result, so waitFor stops
		// at the first end.
		final StringBuffer told = new StringBuffer();
		final AtomicReference<String> end = new AtomicReference<String>();
		DictExplainFetcher.querySuggestions(word, type, new DictExplainFetcher.SuggestListener() {
			public void onStart() { told.append("start "); }
			public void onFinish() { end.set(told.append("finish").toString()); }
			public void onError() { end.set(told.append("error").toString()); }
			public void onCancel() { end.set(told.append("cancel").toString()); }
		});
		waitFor(end);
		return end.get();
	}

	private static String compact(String word, TextView view) throws InterruptedException {
		final StringBuffer told = new StringBuffer();
		final AtomicReference<String> end = new AtomicReference<String>();
		DBIndex index = new DBIndex();
		index.word = word;
		DictExplainFetcher.fetchCompactExplain(index, new DictExplainFetcher.LoadListener() {
			public void onStart() { told.append("start "); }
			public void onFinish() { end.set(told.append("finish").toString()); }
		}, view);
		waitFor(end);
		return end.get();
	}

	private static String deadServer() throws Exception {
		// Binds port 0 so the system picks a free port, then closes it, leaving nothing listening
		// there and making requests fail as if offline.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort();
	}

	private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
		// Polls every 10 ms for up to 20 seconds; idling the main looper each time runs callbacks
		// queued on it, which would otherwise stay in its queue.
		long end = System.currentTimeMillis() + 20000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer in time", ref.get());
	}

	@Test
	public void onlineExplanationIsBuiltFromTheTemplateAndCached() throws Exception {
		HtmlExplain page = explain("apple");

		// statusCode 1 marks a page built from a reply; the offline test's error page has -1.
		assertEquals(1, page.statusCode);
		assertEquals("apple", page.word);
		assertTrue(page.html.contains("a round fruit with firm white flesh") && page.html.contains("She ate an apple after lunch."));
		assertTrue(page.html.contains("cmd://Speak/_uk_/") && page.html.contains("cmd://Speak/_us_/"));
		assertTrue(page.html.contains("n. a round fruit with red or green skin") && page.html.contains("display: none;"));
		// No template placeholder may remain in the finished page.
		assertFalse(page.html.contains("@HEADTEXT") || page.html.contains("<!--DicPos-->"));
		// the reply is kept under the URL as the app writes it
		assertTrue(HttpHelper.getCache("https://api.lookup.example/api/v2/dicts/explain?word=apple&lang=en&type=recite")
				.contains("\"soughtword\":\"apple\""));
	}

	@Test
	public void cachedExplanationIsServedAgainOffline() throws Exception {
		String online = explain("bread").html;
		// From here every request fails, so the second lookup of bread can only come from the
		// cache filled by the first.
		System.setProperty("recite.server", deadServer());

		HtmlExplain offline = explain("bread");

		assertEquals(1, offline.statusCode);
		assertEquals(online, offline.html);
		// a word never fetched gets the error page
		assertEquals(-1, explain("house").statusCode);
	}

	@Test
	public void wordSuggestionsAreReadIntoEntriesAndCached() throws Exception {
		// A successful lookup calls onStart, then onFinish, and fills the shared list read next.
		assertEquals("start finish", suggest("aple", 0));
		// The first entry's word and olnRecordId are both apple, and the raw reply stays cached as
		// a JSON array whose first object has hlword apple.
		assertEquals("apple", DictExplainFetcher.getWordList().get(0).word);
		assertEquals("apple", DictExplainFetcher.getWordList().get(0).olnRecordId);
		String url = "https://api.lookup.example/api/v2/dicts/spellsuggest?word=aple&lang=en";
		assertEquals("apple", new JSONArray(HttpHelper.getCache(url)).getJSONObject(0).getString("hlword"));
	}

	@Test
	public void wordSuggestionsTellAnErrorWhenNothingCouldBeRead() throws Exception {
		System.setProperty("recite.server", deadServer());
		// With nothing online and no cached reply for this word, the listener gets start, then
		// error, never finish.
		assertEquals("start error", suggest("hous", 1));
	}

	@Test
	public void offlineExplanationIsBuiltFromTheStoredJsonWithItsPicture() throws Exception {
		explain("apple");
		HtmlExplain offline = new HtmlExplain();
		// Parses the cached raw JSON directly, then adds a picture by its path as an img tag.
		DictExplainFetcher.parseExplainJson(
				HttpHelper.getCache("https://api.lookup.example/api/v2/dicts/explain?word=apple&lang=en&type=recite"), offline);
		assertTrue(offline.html.contains("a round fruit with firm white flesh") && offline.html.contains("cmd://Speak/_us_/"));
		DictExplainFetcher.insertThumbnail(offline, "/books/b1/apple.jpg");
		assertTrue(offline.html.contains("<img src=\"/books/b1/apple.jpg\""));
	}

	@Test
	public void onlyTheFirstSectionStaysOpenAndEverySectionKeepsItsText() {
		HtmlExplain page = new HtmlExplain();
		DictExplainFetcher.parseExplainJson("{\"soughtword\":\"slow\",\"phonitic\":\"\",\"tinyexp\":\"adj. not fast\",\"sections\":["
				+ "{\"html\":\"adj. not fast\",\"libid\":\"1\",\"divid\":\"d1\",\"name\":\"Basic\"},"
				+ "{\"html\":\"Slow Down! The road is wet.\",\"libid\":\"2\",\"divid\":\"d2\",\"name\":\"Examples\"}]}", page);
		// The first section's arrow gets class Down and later ones get Up.
		assertTrue(page.html.contains("id=\"d1_arrow\" class=\"arrow Down\"") && page.html.contains("id=\"d2_arrow\" class=\"arrow Up\""));
		// The second section's text contains Down but must come through unchanged.
		assertTrue(page.html.contains("Slow Down! The road is wet."));
	}

	@Test
	public void compactExplanationFillsTheViewsFromTheReplyThenFromTheCache() throws Exception {
		TextView online = new TextView(RuntimeEnvironment.getApplication());
		// Online, the view shows the reply's short meaning; offline, the second view must show the
		// same text from the cache.
		assertEquals("start finish", compact("apple", online));
		assertEquals("n. a round fruit with red or green skin", online.getText().toString());

		System.setProperty("recite.server", deadServer());
		TextView offline = new TextView(RuntimeEnvironment.getApplication());
		assertEquals("start finish", compact("apple", offline));
		assertEquals(online.getText().toString(), offline.getText().toString());
	}
}
