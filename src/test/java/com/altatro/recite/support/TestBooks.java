/*
 * Sets up app state for Robolectric tests and writes test books. freshStorage points the app's
 * storage statics at a new temporary folder, sets a fixed Android ID, and clears ReciteManager's
 * static singleton by reflection. makeBook builds a words.db under ReciteCache.booksDir with
 * WordDatabase.createTables and fills it with generated words and a bookinfo row. The tests call
 * freshStorage before makeBook, so the book lands in that test's own folder.
 */
package com.altatro.recite.support;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.support.book.WordDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Test set-up: the app's storage in a fresh folder (the app's statics outlive a Robolectric test), and
 * books written with the app's own words.db schema.
 */
public final class TestBooks {
	private TestBooks() {
	}

	public static Application freshStorage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stored in a static; SyncManagerTest later reads this field back as its Context.
		JniApi.appcontext = app;
		// A fixed ANDROID_ID, so every run sees the same device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "testdevice");
		// the storage a user picks: a fresh folder as the library's parent
		StorageConfig.cachePath = Files.createTempDirectory("recite").toString();
		StorageConfig.userDataPath = app.getString(R.string.dict_native_root);
		// Called only after cachePath and userDataPath are assigned above, and before the
		// directory set-up below.
		LocalStorage.setMainLocalLibraryPath(app);
		ReciteCache.initDirectories();
		// Both statics are reset so that a ReciteManager left by an earlier test in the same JVM
		// is not reused; restart() clears the same pair.
		setStatic(ReciteManager.class, "instance", null);
		setStatic(ReciteManager.class, "bookSelected", false);
		return app;
	}

	/** Drops the recite engine, as a restart of the app would. */
	public static void restart() throws Exception {
		setStatic(ReciteManager.class, "instance", null);
		setStatic(ReciteManager.class, "bookSelected", false);
	}

	/**
	 * getDeclaredField finds only fields declared on the given class itself, not inherited ones.
	 * setAccessible lets a private field be written. The null target works because the field is
	 * static.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A book of units x cardsPerUnit words; card ids are "<bookId>-u<unit>-<n>". */
	public static void makeBook(String bookId, int units, int cardsPerUnit) {
		File dir = new File(ReciteCache.booksDir, bookId);
		dir.mkdirs();
		// openOrCreateDatabase also opens an existing file, so a second call with the same bookId
		// writes into the same words.db.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "words.db"), null);
		WordDatabase.createTables(db);
		for (int unit = 0; unit < units; unit++) {
			for (int n = 0; n < cardsPerUnit; n++) {
				// For unit 1 and n 2 this gives the word "word1x2" and, for book "b", the id
				// "b-u1-2".
				String word = "word" + unit + "x" + n;
				// Every text column except id and imagekey goes through JniApi.getData. unit is
				// stored as a plain int, and liju holds a one-element JSON array with a sentence
				// and a trans.
				db.execSQL("INSERT INTO Words (id, word, phon, exp, unit, tiny, pos, liju, imagekey) VALUES (?,?,?,?,?,?,?,?,'')",
						new Object[]{bookId + "-u" + unit + "-" + n, JniApi.getData(word), JniApi.getData("/" + word + "/"),
								JniApi.getData("meaning of " + word), unit, JniApi.getData("tiny " + word), JniApi.getData("n."),
								JniApi.getData("[{\"sentence\":\"A " + word + ".\",\"trans\":\"t\"}]")});
			}
		}
		// meta is itself JSON but is stored as a string value inside bookinfo, so its quotes are
		// written as backslash-quote. For 2 units of 5 cards this gives unitcount 2 and wordcount
		// 10.
		String meta = String.format("{\\\"unitcount\\\":%d,\\\"wordcount\\\":%d,\\\"wordfilesize\\\":0,\\\"imagefilesize\\\":0}",
				units, units * cardsPerUnit);
		// WordDatabaseTest deletes this bookinfo row to check that the card and unit counts fall
		// back to 0.
		db.execSQL("INSERT INTO app_config (key, value) VALUES ('bookinfo', ?)", new Object[]{"{\"id\":\"" + bookId
				+ "\",\"name\":\"Test book\",\"desc\":\"d\",\"lang\":\"en\",\"category\":\"c\",\"type\":0,\"gold\":0,\"purchased\":true,\"meta\":\""
				+ meta + "\"}"});
		db.execSQL("INSERT INTO app_config (key, value) VALUES ('updatedtime', '2026-01-01 00:00:00')");
		// Closed here so the app can open the same file afterwards.
		db.close();
	}
}
