package com.altatro.dict;

import android.os.Looper;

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

	private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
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

		assertEquals(1, page.statusCode);
		assertEquals("apple", page.word);
		assertTrue(page.html.contains("a round fruit with firm white flesh") && page.html.contains("She ate an apple after lunch."));
		assertTrue(page.html.contains("cmd://Speak/_uk_/") && page.html.contains("cmd://Speak/_us_/"));
		assertTrue(page.html.contains("n. a round fruit with red or green skin") && page.html.contains("display: none;"));
		assertFalse(page.html.contains("@HEADTEXT") || page.html.contains("<!--DicPos-->"));
		// the reply is kept under the URL as the app writes it
		assertTrue(HttpHelper.getCache("https://api.lookup.example/api/v2/dicts/explain?word=apple&lang=en&type=recite")
				.contains("\"soughtword\":\"apple\""));
	}

	@Test
	public void cachedExplanationIsServedAgainOffline() throws Exception {
		String online = explain("bread").html;
		ServerSocket closed = new ServerSocket(0);
		int deadPort = closed.getLocalPort();
		closed.close();
		System.setProperty("recite.server", "http://127.0.0.1:" + deadPort);

		HtmlExplain offline = explain("bread");

		assertEquals(1, offline.statusCode);
		assertEquals(online, offline.html);
		// a word never fetched gets the error page
		assertEquals(-1, explain("house").statusCode);
	}

	@Test
	public void wordSuggestionReplyIsCached() throws Exception {
		String url = "https://api.lookup.example/api/v2/dicts/spellsuggest?word=aple&lang=en";
		DictExplainFetcher.querySuggestions("aple", 0, null);
		String cached = null;
		long end = System.currentTimeMillis() + 20000;
		while (cached == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			cached = HttpHelper.getCache(url);
		}
		assertEquals("apple", new JSONArray(cached).getJSONObject(0).getString("hlword"));
	}

	@Test
	public void offlineExplanationIsBuiltFromTheStoredJsonWithItsPicture() throws Exception {
		explain("apple");
		HtmlExplain offline = new HtmlExplain();
		DictExplainFetcher.parseExplainJson(
				HttpHelper.getCache("https://api.lookup.example/api/v2/dicts/explain?word=apple&lang=en&type=recite"), offline);
		assertTrue(offline.html.contains("a round fruit with firm white flesh") && offline.html.contains("cmd://Speak/_us_/"));
		DictExplainFetcher.insertThumbnail(offline, "/books/b1/apple.jpg");
		assertTrue(offline.html.contains("<img src=\"/books/b1/apple.jpg\""));
	}

	@Test
	public void compactExplanationIsCached() throws Exception {
		DBIndex index = new DBIndex();
		index.word = "apple";
		DictExplainFetcher.fetchCompactExplain(index, null);
		String url = "https://api.lookup.example/api/v2/dicts/compactexplain?word=apple&lang=en";
		String cached = null;
		for (long end = System.currentTimeMillis() + 20000; cached == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			cached = HttpHelper.getCache(url);
		}
		assertTrue(cached.contains("round fruit"));
	}
}
