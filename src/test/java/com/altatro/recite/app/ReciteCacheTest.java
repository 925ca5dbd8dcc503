/*
 * Checks ReciteCache's file layout after initDirectories, picture sampling, and the keys built for
 * stored documents of a signed-in user and a guest. The first test takes a book from absent,
 * through a words database and then an images database, to deleted. It reads the download state at
 * each stage.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.altatro.dict.util.JniApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReciteCacheTest {
    @Test
    public void bookFilesAfterStartUp() throws Exception {
        ReciteCache.initDirectories();
        assertTrue(ReciteCache.booksDir.endsWith("/.reciteRes/books/"));
        assertFalse(ReciteCache.apkPathPattern.startsWith("null"));
        assertFalse(ReciteCache.hasWordsDb("b1"));
        // With neither database present the download state is 0. Once words.db and images.db both
        // exist it reads 3.
        assertEquals(0, ReciteCache.getDownloadState("b1"));

        new File(ReciteCache.getBookDir("b1")).mkdirs();
        FileOutputStream out = new FileOutputStream(ReciteCache.getWordsDbPath("b1"));
        // The 2048 bytes give the words database a nonzero size for the size text.
        out.write(new byte[2048]);
        out.close();
        assertTrue(ReciteCache.hasWordsDb("b1"));
        assertTrue(Arrays.asList(ReciteCache.listOfflineBooks()).contains("b1"));
        assertFalse(ReciteCache.getBookSizeText("b1").isEmpty());
        new File(ReciteCache.getImagesDbPath("b1")).createNewFile();
        assertEquals(3, ReciteCache.getDownloadState("b1"));

        assertTrue(ReciteCache.deleteBook("b1"));
        assertFalse(ReciteCache.hasWordsDb("b1"));
    }

    @Test
    public void pictureIsSampledForTheRequestedSize() throws Exception {
        ReciteCache.initDirectories();
        File picture = new File(ReciteCache.appDir, "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A 400-pixel square asked for at 100 by 100 comes back 100 wide, a quarter of its side.
        assertEquals(100, ReciteCache.decodeScaledFile(picture.getPath(), 100, 100).getWidth());
    }

    @Test
    public void documentIdsForUserAndGuest() {
        JniApi.setAppSetting("tool_auth_UserName", "ann");
        JniApi.setAppSetting("tool_auth_UserId", "u9");
        // Each key is the kind's name followed by the user id and the item id, joined by -u-. The
        // LOG kind is named statistic and also carries today's date from DateUtils.today().
        assertEquals("word-u-u9-u-card1", ReciteCache.buildCacheKey(DataFileKind.WORD, "card1"));
        assertEquals("statistic-u-u9-u-b1-u-" + DateUtils.today(), ReciteCache.buildCacheKey(DataFileKind.LOG, "b1"));
        assertEquals("config-u-u9-u-b1", ReciteCache.buildCacheKey(DataFileKind.CONFIG, "b1"));

        AuthStore.clearAuth();
        // With no signed-in user, the config key ends with a book default in place of the user id.
        assertTrue(ReciteCache.buildCacheKey(DataFileKind.CONFIG, "b1").endsWith("-bookdefault-b1"));
    }
}
