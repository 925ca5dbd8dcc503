/*
 * Checks that downloading ennature002 as a guest ends with the "error 2" outcome and leaves no
 * words database for the book.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordDownloaderTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Starts the download and blocks on DownloadEnd until it reports the final outcome string.
     */
    private static String download(String bookId) throws Exception {
        ReciteCache.initDirectories();
        DownloadEnd end = new DownloadEnd();
        new WordDownloader().download(bookId, true, end);
        return end.await();
    }

    @Test
    public void goldBookAsksGuestToLogIn() throws Exception {
        AuthStore.clearAuth();
        ReciteCache.initDirectories();
        // Deleting the book first makes the hasWordsDb check meaningful even if an earlier run
        // left the file behind.
        ReciteCache.deleteBook("ennature002");
        assertEquals("error 2", download("ennature002"));
        assertFalse(ReciteCache.hasWordsDb("ennature002"));
    }
}
