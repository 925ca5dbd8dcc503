package server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.DownloadCallback;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.WordDownloader;
import com.altatro.recite.support.BookCatalog;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each route family of the stand-in server, reached through the app's own client code. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Before
	public void startServer() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		ReciteCache.initDirectories();
	}

	/** The settings outlive a test (JniApi keeps the first context): sign out for the next one. */
	@After
	public void signOut() {
		AuthStore.clearAuth();
	}

	@AfterClass
	public static void clearSetting() {
		System.clearProperty("recite.server");
	}

	/** Waits for a download callback: 0 on success, else the error code. */
	private static int download(String bookId) throws Exception {
		final AtomicInteger result = new AtomicInteger(-1);
		new WordDownloader().download(bookId, true, new DownloadCallback() {
			public void onStart() {}
			public void onProgress(int progress) {}
			public void onSuccess() { result.set(0); }
			public void onError(int errorType) { result.set(errorType); }
			public boolean isCancelled() { return false; }
			public void onCancel() {}
		});
		for (int i = 0; i < 2000 && result.get() < 0; i++) Thread.sleep(10);
		return result.get();
	}

	@Test
	public void accountsIssueAndCheckTokens() {
		assertEquals(1, ReciteApi.register("kim", "pw123456"));
		assertEquals(2, ReciteApi.register("KIM", "other"));
		assertEquals("1002", JniApi.getAppSetting("tool_auth_UserId"));
		assertEquals(3, ReciteApi.login("demo", "wrong"));
		assertEquals(1, ReciteApi.login("demo@mail.test", "demo1234"));
		assertEquals("Demo", JniApi.getAppSetting("tool_auth_profile_nickname"));
		assertEquals(1, ReciteApi.checkProfile());
		assertEquals(1, ReciteApi.updateNickname("Dee"));
		assertEquals(-1, ReciteApi.updateNickname("Dee"));
		assertTrue(ReciteApi.refreshSyncLogin());
		assertTrue(ReciteApi.resetPassword("demo").contains("d***@mail.test"));
		assertNull(ReciteApi.resetPassword("nobody"));
		JniApi.setAppSetting("tool_auth_AccessToken", "forged");
		assertFalse(ReciteApi.refreshSyncLogin());
		assertEquals(0, ReciteApi.updateNickname("Mallory"));
	}

	@Test
	public void checkInOnceADayAndGold() {
		ReciteApi.login("demo", "demo1234");
		assertTrue(ReciteApi.checkIn());
		assertEquals(1, PreferenceStore.getInstance().getTotalSignDays());
		assertEquals(35, PreferenceStore.getInstance().getTotalGold());
		assertTrue(ReciteApi.checkIn());
		assertEquals(1, PreferenceStore.getInstance().getTotalSignDays());
		assertEquals(35, PreferenceStore.getInstance().getTotalGold());
		assertTrue(ReciteApi.addUserCoin(3, 5));
		assertEquals(38, ReciteApi.fetchUserCoin());
		// spending past the balance, and gold bought with no payment, are refused
		assertFalse(ReciteApi.addUserCoin(-100, 5));
		assertFalse(ReciteApi.addUserCoin(60, 101));
		assertEquals(38, ReciteApi.fetchUserCoin());
	}

	@Test
	public void catalogueByCategoryAndVersions() {
		ReciteApi.login("demo", "demo1234");
		BookCatalog catalog = new BookCatalog();
		catalog.reload();
		assertEquals(Arrays.asList("Beginner", "Topics", "My word lists"), catalog.categoryNames);
		BookEntity nature = catalog.booksByCategory.get("Topics").get(0);
		assertEquals(20, nature.gold);
		assertTrue(nature.needPurchase());
		assertEquals(10, nature.getTotalCards());
		assertTrue(catalog.booksByCategory.get("My word lists").get(0).isCustomizeBook());
		assertEquals("2026-11-20 08:00:00", ReciteApi.getUpdatedTime("ennature002", "images.db"));
		assertNull(ReciteApi.getUpdatedTime("nosuchbook01", "words.db"));
	}

	@Test
	public void goldBookIsBoughtOnDownloadAndPricedBookByCode() throws Exception {
		ReciteApi.register("poor", "pw123456");
		assertEquals(1, download("ennature002"));
		ReciteApi.login("demo", "demo1234");
		assertEquals(0, download("ennature002"));
		assertEquals(10, ReciteApi.fetchUserCoin());
		assertEquals("2026-11-20 08:00:00", WordDatabase.getUpdatedTime("ennature002", "words.db"));
		WordDatabase words = new WordDatabase("ennature002", 1);
		assertEquals(10, words.getTotalCards2());
		assertEquals(5, words.getCardIdsByUnit(1).size());
		words.close();
		assertEquals(1, download("entravel003"));
		assertFalse(new JSONObject(ReciteApi.redeemBook("entravel003", "NATURE-FREE")).getBoolean("success"));
		assertTrue(new JSONObject(ReciteApi.redeemBook("entravel003", "road-2026-a")).getBoolean("success"));
		assertEquals(0, download("entravel003"));
		ReciteApi.register("kim", "pw123456");
		JSONObject used = new JSONObject(ReciteApi.redeemBook("entravel003", "ROAD-2026-A"));
		assertFalse(used.getBoolean("success"));
		assertEquals("This code has already been used.", used.getString("message"));
	}

	@Test
	public void imagesResumeOnlyWhileIfRangeMatches() throws Exception {
		BookEntity book = new BookEntity();
		book.id = "enbasics001";
		book.name = "Everyday Basics";
		String url = "https://api.dictionary.example/api/v2/studyword/getwordimages?bookid=enbasics001";
		File images = new File(ReciteCache.getImagesDbPath(book.id));
		// As on the book page a download starts from, the book is stored.
		PreferenceStore.getInstance().saveBook(book);

		DownloadHelper.addDownload(JniApi.appcontext, book);
		Robolectric.buildIntentService(DownloadService.class).create().handleIntent();
		byte[] whole = Files.readAllBytes(images.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(images.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT count(*) FROM images", null);
		c.moveToFirst();
		assertEquals(10, c.getInt(0));
		c.close();
		db.close();

		// a stopped transfer left 1000 bytes; the saved Last-Modified still names the file
		byte[] kept = new byte[1000];
		Arrays.fill(kept, (byte) 'x');
		images.delete();
		Files.write(new File(images.getPath() + ".tmp").toPath(), kept);
		PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext).edit()
				.putString(url, "Mon, 02 Nov 2026 08:00:00 GMT").commit();
		DownloadHelper.addDownload(JniApi.appcontext, book);
		Robolectric.buildIntentService(DownloadService.class).create().handleIntent();
		byte[] resumed = Files.readAllBytes(images.toPath());
		assertArrayEquals(kept, Arrays.copyOf(resumed, 1000));
		assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), Arrays.copyOfRange(resumed, 1000, resumed.length));

		// a Last-Modified the file no longer has: the whole file comes again
		images.delete();
		Files.write(new File(images.getPath() + ".tmp").toPath(), kept);
		PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext).edit()
				.putString(url, "Sun, 01 Nov 2026 08:00:00 GMT").commit();
		DownloadHelper.addDownload(JniApi.appcontext, book);
		Robolectric.buildIntentService(DownloadService.class).create().handleIntent();
		assertArrayEquals(whole, Files.readAllBytes(images.toPath()));
	}

	@Test
	public void avatarFeedbackAndPayment() throws Exception {
		ReciteApi.login("demo", "demo1234");
		File picture = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		assertTrue(ApiClient.getInstance().uploadAvatar(picture));
		File saved = new File(ReciteCache.getAvatarPath());
		final AtomicInteger got = new AtomicInteger(-1);
		ApiClient.getInstance().downloadFile("http://api.vocab.example/api/v3/user/avatar?userid=1001", saved.getPath(), false, new DownloadCallback() {
			public void onStart() {}
			public void onProgress(int progress) {}
			public void onSuccess() { got.set(0); }
			public void onError(int errorType) { got.set(errorType); }
			public boolean isCancelled() { return false; }
			public void onCancel() {}
		});
		assertEquals(0, got.get());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));

		assertTrue(ReciteApi.sendFeedback("189ddc1a", "enbasics001", "apple", "'a','b'", "1", "wrong picture"));
		assertFalse(ReciteApi.sendFeedback("", "enbasics001", "apple", "", "1", "no id"));

		assertEquals("gold60", new JSONArray(ReciteApi.getCoinList()).getJSONObject(0).getString("product_id"));
		assertNull(ReciteApi.purchase("recitebook|entravel003", 12f));
	}
}
