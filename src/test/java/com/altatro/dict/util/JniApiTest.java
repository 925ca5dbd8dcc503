/*
 * Robolectric tests of JniApi's zip extraction, byte conversion, hashing, timestamp and app
 * settings. zip() writes a temporary archive from alternating entry names and UTF-8 texts, so its
 * arguments must come in pairs. TemporaryFolder removes the files after each test.
 */
package com.altatro.dict.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JniApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String... namesAndTexts) throws Exception {
        File zip = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Steps by two, with the name at i and the text at i + 1; an odd count would index past
        // the end.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return zip;
    }

    @Test
    public void unzipsWordsZipIntoBookFolder() throws Exception {
        File zip = zip("words.db", "SQLite format 3", "img/a.txt", "x");
        File book = new File(tmp.getRoot(), "books/b1");
        // Entries land under the book folder with their paths, including the nested img/a.txt, and
        // with true as the third argument the archive is gone afterwards.
        assertTrue(JniApi.unZipFile(zip.getPath(), book.getPath(), true, ""));
        assertEquals("SQLite format 3", new String(Files.readAllBytes(new File(book, "words.db").toPath()), "UTF-8"));
        assertTrue(new File(book, "img/a.txt").isFile());
        assertFalse(zip.exists());
    }

    @Test
    public void refusesBrokenZips() throws Exception {
        File book = new File(tmp.getRoot(), "books/b2");
        assertFalse(JniApi.unZipFile(new File(tmp.getRoot(), "missing.zip").getPath(), book.getPath(), false, ""));
        // A missing file gives false, and so does an archive holding only w.db with a non-empty
        // last argument.
        assertFalse(JniApi.unZipFile(zip("w.db", "x").getPath(), book.getPath(), false, "12345678"));
    }

    @Test
    public void wordDataSignatureAndSettings() {
        byte[] blob = JniApi.getData("abandon 放弃");
        // getData and sendData round-trip the text, non-ASCII characters included. For é, getData
        // gives exactly its UTF-8 bytes, and sendData(null) gives an empty string.
        assertEquals("abandon 放弃", JniApi.sendData(blob));
        assertArrayEquals("é".getBytes(java.nio.charset.StandardCharsets.UTF_8), JniApi.getData("é"));
        assertEquals("", JniApi.sendData(null));
        // h maps abc to this fixed value of 32 hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JniApi.h("abc"));
        long t = Long.parseLong(JniApi.webApiTimeStamp());
        // webApiTimeStamp is in whole seconds since the epoch, within 5 seconds of the clock.
        assertTrue(Math.abs(t - System.currentTimeMillis() / 1000) < 5);
        assertEquals("", JniApi.getApiKey("sina", "recite"));

        // Settings need the application context, which is set before the first read. An unset key
        // reads as empty, and a write reports true and is read back.
        JniApi.appcontext = RuntimeEnvironment.getApplication();
        assertEquals("", JniApi.getAppSetting("tool_auth_AccessToken"));
        assertTrue(JniApi.setAppSetting("tool_auth_AccessToken", "tok"));
        assertEquals("tok", JniApi.getAppSetting("tool_auth_AccessToken"));
    }
}
