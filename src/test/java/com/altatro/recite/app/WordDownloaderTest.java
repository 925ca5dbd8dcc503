package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordDownloaderTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private static String download(String bookId) throws Exception {
        final BlockingQueue<String> end = new ArrayBlockingQueue<String>(1);
        ReciteCache.initDirectories();
        new WordDownloader().download(bookId, true, new DownloadCallback() {
            public void onStart() {
            }

            public void onProgress(int progress) {
            }

            public void onSuccess() {
                end.add("ok");
            }

            public void onError(int errorType) {
                end.add("error " + errorType);
            }

            public boolean isCancelled() {
                return false;
            }

            public void onCancel() {
                end.add("cancel");
            }
        });
        return end.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void goldBookAsksGuestToLogIn() throws Exception {
        AuthStore.clearAuth();
        ReciteCache.initDirectories();
        ReciteCache.deleteBook("ennature002");
        assertEquals("error 2", download("ennature002"));
        assertFalse(ReciteCache.hasWordsDb("ennature002"));
    }
}
