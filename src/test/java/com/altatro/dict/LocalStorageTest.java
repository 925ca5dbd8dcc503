/*
 * Robolectric test of the storage check that LocalStorage runs at start through JniApi.init, with
 * external storage mounted and the library folder AltatroRecite. startApp resets the static state
 * a new process would not have, including a private field through reflection, and then runs init.
 * The test then checks the state reported for a fresh folder, for an unfinished move and for a
 * lost library.
 */
package com.altatro.dict;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.StorageConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

	private File external;
	private File root;

	@Before
	public void setUp() {
		// External storage is marked mounted before its directory is read below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		external = Environment.getExternalStorageDirectory();
		root = new File(external, "AltatroRecite");
	}

	/** What a new process does at start: JniApi.init with a fresh LocalStorage. */
	private static void startApp() throws Exception {
		Field context = LocalStorage.class.getDeclaredField("appcontext");
		context.setAccessible(true);
		// Clears the private static context so that LocalStorage keeps none from the previous
		// start.
		context.set(null, null);
		StorageConfig.cachePath = null;
		// Each check starts from MAIN_PATH_TYPE_USING, and the cases below show init replacing it.
		LocalStorage.MAIN_PATH_TYPE = LocalStorage.MAIN_PATH_TYPE_USING;
		JniApi.appcontext = null;
		JniApi.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storageIsCheckedAtEachStart() throws Exception {
		startApp();
		assertEquals(LocalStorage.MAIN_PATH_TYPE_SUCCESS, LocalStorage.MAIN_PATH_TYPE);
		assertEquals(root.getAbsolutePath(), LocalStorage.getLibraryPath());
		assertTrue(new File(root, StorageConfig.MAIN_CONFIG_SUFFIX + "/config.txt").isFile());
		assertTrue(new File(root, "tmp").isDirectory());
		assertEquals(external.getPath(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(StorageConfig.DICT_MAIN_PATH_KEY, null));
		// canMove is false while the lock exists, and true again after the lock is removed.
		LocalStorage.createLock();
		assertFalse(LocalStorage.canMove());
		LocalStorage.removeLock();
		assertTrue(LocalStorage.canMove());

		// a move left unfinished is reported at the next start
		assertTrue(new File(root, StorageConfig.MOVING_CONFIG_SUFFIX).mkdir());
		startApp();
		assertEquals(LocalStorage.MAIN_PATH_TYPE_MOVING, LocalStorage.MAIN_PATH_TYPE);
		assertTrue(LocalStorage.isMoving());

		// the saved folder lost its library: a new path must be chosen
		deleteTree(root);
		startApp();
		assertEquals(LocalStorage.MAIN_PATH_TYPE_CHANGE, LocalStorage.MAIN_PATH_TYPE);
	}

	/**
	 * Deletes depth-first, children before their folder; listFiles gives null for a plain file,
	 * and results of delete are ignored.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
