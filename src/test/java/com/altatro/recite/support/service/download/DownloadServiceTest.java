/*
 * Tests the book download path against StandInServer. ReciteApi.downloadWords fetches a book's
 * words, then DownloadHelper queues an image task that DownloadService.onHandleIntent runs on the
 * test thread. setUp resets storage, removes leftover DownloadObservable observers and points
 * recite.server at a newly started server. The first test captures the Last-Modified value the
 * service keeps in default SharedPreferences under the task URL, then recreates a half-finished
 * .tmp file with that value to check that the next run appends only the remaining bytes.
 */
package com.altatro.recite.support.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.altatro.recite.app.DownloadCallback;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private static final String BOOK = "enbasics001";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestBooks.freshStorage();
		// screens of earlier tests may still observe the downloads and wait for their end
		DownloadObservable.getInstance().deleteObservers();
		System.setProperty("recite.server", StandInServer.start());
	}

	@Test
	public void aBooksWordsAndImagesDownloadAndAnInterruptedImageDownloadResumes() throws Exception {
		// A one-element array so the anonymous callback can record the result.
		final boolean[] succeeded = new boolean[1];
		ReciteApi.downloadWords(BOOK, false, new DownloadCallback() {
			public void onStart() {
			}

			public void onProgress(int progress) {
			}

			public void onSuccess() {
				succeeded[0] = true;
			}

			public void onError(int errorType) {
			}

			public boolean isCancelled() {
				return false;
			}

			public void onCancel() {
			}
		});
		// Read straight after downloadWords returns, so the test expects onSuccess to have run by
		// then.
		assertTrue(succeeded[0]);
		BookEntity book = WordDatabase.readBookInfo(BOOK);
		// The book fetched from the server holds 10 cards, read back from the downloaded book
		// info.
		assertEquals(10, book.getTotalCards());

		// the service keeps the server's Last-Modified while a transfer runs, for a resume
		final String[] lastModified = new String[1];
		Observer observer = new DownloadObserver() {
			@Override
			public void onTaskChanged(DownloadTask task) {
				// Records only the first value seen, taken while the transfer is running.
				if (lastModified[0] == null) {
					lastModified[0] = PreferenceManager.getDefaultSharedPreferences(app).getString(task.getUrl(), null);
				}
			}
		};
		DownloadObservable.getInstance().addObserver(observer);
		DownloadHelper.addDownload(app, book);
		// setupService builds the service; calling onHandleIntent directly runs the queued task
		// synchronously.
		Robolectric.setupService(DownloadService.class).onHandleIntent(null);
		// Removed before the second run, so lastModified keeps the value from the first transfer.
		DownloadObservable.getInstance().deleteObserver(observer);
		File images = new File(ReciteCache.getImagesDbPath(BOOK));
		byte[] whole = Files.readAllBytes(images.toPath());
		// Status 3 is what the task holds after a complete transfer.
		assertEquals(3, DownloadHelper.getTaskById(BOOK).getStatus());
		assertNotNull(lastModified[0]);
		assertNotNull(WordDatabase.getUpdatedTime(BOOK, "images.db"));

		// an interrupted transfer left the first half behind
		int half = whole.length / 2;
		images.delete();
		Files.write(new File(images.getPath() + ".tmp").toPath(), new byte[half]);
		// Restoring the saved Last-Modified under the task URL makes the partial .tmp match the
		// server's current file.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(DownloadHelper.getTaskById(BOOK).getUrl(), lastModified[0]).commit();
		DownloadHelper.addDownload(app, book);
		Robolectric.setupService(DownloadService.class).onHandleIntent(null);
		byte[] resumed = Files.readAllBytes(images.toPath());
		assertEquals(whole.length, resumed.length);
		// The first half is still all zeros, so the service kept the partial file and did not
		// fetch those bytes again; the second half matches the full download.
		assertArrayEquals(new byte[half], Arrays.copyOf(resumed, half));
		assertArrayEquals(Arrays.copyOfRange(whole, half, whole.length), Arrays.copyOfRange(resumed, half, resumed.length));
		assertEquals(3, DownloadHelper.getTaskById(BOOK).getStatus());
	}

	@Test
	public void aFinishedTaskInsertedAgainIsPendingOnceMore() {
		BookEntity book = new BookEntity();
		book.id = BOOK;
		book.name = "Everyday Basics";
		DownloadHelper.addDownload(app, book);
		DownloadTask finished = DownloadHelper.getTaskById(BOOK);
		// The task is stored with status 3 before being inserted again.
		finished.setStatus(3);
		DownloadHelper.updateTask(finished);
		DownloadHelper.insertIfAbsent(finished);
		// insertIfAbsent on a task that already exists resets its status to 0.
		assertEquals(0, DownloadHelper.getTaskById(BOOK).getStatus());
	}

	@Test
	public void aCancelledImageDownloadIsRemovedAndTheServiceMovesOn() {
		BookEntity book = new BookEntity();
		book.id = BOOK;
		book.name = "Everyday Basics";
		DownloadHelper.addDownload(app, book);
		assertNotNull(DownloadHelper.getTaskById(BOOK));
		// Cleared so that the next started service seen must come from cancelDownload.
		shadowOf(app).clearStartedServices();
		DownloadHelper.cancelDownload(BOOK);
		assertNull(DownloadHelper.getTaskById(BOOK));
		// After removing the task, cancelDownload starts DownloadService again.
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
