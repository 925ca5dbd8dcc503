/*
 * Tests the screen that moves the app's data between mounted storage paths. Each test lays out a
 * book with TestBooks and lists the mounted paths. It taps the first row and confirms the dialog,
 * then waits for the outcome, shown as a dialog message or a toast. The tests check where
 * StorageConfig.cachePath points afterwards and where the book's words database lies. They cover a
 * successful move, a move refused for lack of space, and a move whose copy fails. They also cover
 * a move started while an earlier move's lock remains and the download service is fetching
 * pictures.
 */
package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.StorageUtils;
import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadObservable;
import com.altatro.recite.support.service.download.DownloadObserver;
import com.altatro.recite.support.service.download.DownloadService;
import com.altatro.recite.support.service.download.DownloadTask;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SwitchLocalStorageActivityTest {

	@Test
	public void tappingAnotherPathMovesTheDataThere() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("movedbook01", 1, 4);
		// The book path is taken before the move, so swapping the old root for the new one in it
		// names where the moved copy must appear.
		String old = StorageConfig.cachePath;
		String book = ReciteCache.getWordsDbPath("movedbook01");
		// The device's primary storage, listed first; the library sits elsewhere.
		String sd = StorageUtils.getMountedPaths().get(0);
		// The folder is made so the move has an existing target directory.
		new File(sd).mkdirs();

		final SwitchLocalStorageActivity activity = Robolectric.buildActivity(SwitchLocalStorageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.st_list);
		assertEquals(sd, ((TextView) list.getChildAt(0).findViewById(R.id.path_name)).getText().toString());
		// The first row starts unchecked because the library lives under another path.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.path_select)).isChecked());

		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String success = activity.getString(R.string.dialog_move_success);
		// Success is shown as the message of a new alert dialog. String.valueOf turns a null
		// message into text, so the comparison never throws while no dialog carries it yet.
		Ui.waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(success, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(sd, StorageConfig.cachePath);
		// Replacing the old root with sd inside the old words.db path gives the new location. That
		// location must hold the file, and the old one must be gone.
		assertTrue(new File(book.replace(old, sd)).isFile());
		assertFalse(new File(book).exists());
	}

	@Test
	public void aMoveThatCannotBeMadeLeavesTheDataWhereItIs() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("keptbook01", 1, 4);
		String old = StorageConfig.cachePath;
		String book = ReciteCache.getWordsDbPath("keptbook01");
		// The book's pictures take 2 MB; the primary storage, where free space is read, has 1 MB free.
		RandomAccessFile pictures = new RandomAccessFile(new File(new File(book).getParentFile(), "images.db"), "rw");
		// setLength makes a 2 MB file without writing its bytes, which is more than the free space
		// registered below.
		pictures.setLength(2 * 1024 * 1024);
		pictures.close();
		String sd = StorageUtils.getMountedPaths().get(0);
		new File(sd).mkdirs();
		// ShadowStatFs takes total, free and available block counts at 4096 bytes a block. 256
		// blocks give 1 MB, less than the 2 MB picture file, so the move stops before copying.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 256, 256);
		SwitchLocalStorageActivity activity = Robolectric.buildActivity(SwitchLocalStorageActivity.class).setup().get();
		moveToFirstPath(activity, activity.getString(R.string.localstorage_move_nospace));

		// With room enough, a folder where the book's words.db goes makes the copy fail.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		// A directory standing where the moved words.db would be written keeps that file from
		// being created, so the copy reports failure.
		new File(book.replace(old, sd)).mkdirs();
		moveToFirstPath(activity, activity.getString(R.string.localstorage_move_copy_fail));
		// The failed copy leaves the data root and the source file as they were.
		assertEquals(old, StorageConfig.cachePath);
		assertTrue(new File(book).isFile());
		// no moving marker stays behind for the next start's alert
		assertFalse(LocalStorage.isMoving());
	}

	/**
	 * Taps the first listed path, confirms, and waits until the given text is the current toast.
	 * The two cases that call it differ only in the expected toast.
	 */
	private static void moveToFirstPath(SwitchLocalStorageActivity activity, final String toast) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.st_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> toast.equals(Ui.toastText()));
		assertEquals(toast, Ui.toastText());
	}

	@Test
	public void ignoringAnUnfinishedMoveStopsTheRestartedDownloads() throws Exception {
		// freshStorage returns the application, which DownloadHelper.addDownload needs to queue
		// the book's picture download.
		Application app = TestBooks.freshStorage();
		System.setProperty("recite.server", StandInServer.start());
		// a book's pictures wait to download, and a move that did not finish left its lock
		BookEntity book = new BookEntity();
		book.id = "enbasics001";
		book.name = "Everyday Basics";
		PreferenceStore.getInstance().saveBook(book);
		DownloadHelper.addDownload(app, book);
		// The lock marks a move as unfinished, so confirming a new move shows the is-moving dialog
		// instead of starting at once.
		LocalStorage.createLock();
		String sd = StorageUtils.getMountedPaths().get(0);
		new File(sd).mkdirs();

		final SwitchLocalStorageActivity activity = Robolectric.buildActivity(SwitchLocalStorageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.st_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String moving = activity.getString(R.string.dialog_localstorage_ismoving);
		Ui.waitFor(() -> moving.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		final AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();

		// The download service, started again, is fetching the pictures when the user ignores the lock.
		final int[] status = { -1 };
		DownloadObserver observer = new DownloadObserver() {
			@Override
			public void onTaskChanged(DownloadTask task) {
				if (status[0] == -1) {
					busy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
				status[0] = task.getStatus();
			}
		};
		DownloadObservable.getInstance().addObserver(observer);
		// onHandleIntent is called directly with a null intent, so the download service works on
		// this thread and returns only after its task ends. The observer is removed afterwards, so
		// DownloadObservable.getInstance() keeps no observer from this test.
		ReflectionHelpers.callInstanceMethod(Robolectric.setupService(DownloadService.class), "onHandleIntent",
				ClassParameter.from(Intent.class, null));
		DownloadObservable.getInstance().deleteObserver(observer);
		// the transfer stopped, to resume after the move
		assertEquals(2, status[0]);
		final String success = activity.getString(R.string.dialog_move_success);
		// The move begun from inside the observer finishes after the stopped download and points
		// cachePath at the first mounted path.
		Ui.waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(sd, StorageConfig.cachePath);
	}
}
