/*
 * Checks LogFileManager's file rolling and pruning in a JUnit temporary folder. Files sit in a
 * folder per day and are numbered 1.log, 2.log and so on. A file that reaches the size limit is
 * followed by the next number, and once the count limit is passed the oldest file is deleted.
 * deleteExpiredFiles removes day folders older than the expiry but keeps a folder not named as a
 * date.
 */
package com.tencent.open.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, int bytes) throws IOException {
		// Opened in append mode, so sizes add up across calls.
		FileOutputStream out = new FileOutputStream(file, true);
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void writesRollsAndPrunes() throws IOException {
		File root = tmp.getRoot();
		// At most 2 files of 10 bytes a day; days older than one day expire.
		LogFileManager logs = new LogFileManager(root, 2, 10, 4096, "t", 10000L, 10, ".log", 24L * 3600 * 1000);

		File first = logs.getCurrentFile();
		File today = logs.getDateDir(System.currentTimeMillis());
		assertEquals(new File(today, "1.log"), first);
		write(first, 5);
		assertEquals(first, logs.getCurrentFile());
		// 5 + 10 = 15 bytes reaches the 10-byte limit, so the next call moves on to 2.log.
		write(first, 10);
		File second = logs.getCurrentFile();
		assertEquals(new File(today, "2.log"), second);
		write(second, 20);
		// Rolling past the count limit drops the oldest file.
		assertEquals(new File(today, "3.log"), logs.getCurrentFile());
		assertFalse(first.exists());
		// 3.log has not been written yet, so only 2.log is listed.
		assertArrayEquals(new File[] { second }, logs.listLogFiles(today));

		// Named as a day far older than the one-day expiry.
		File old = new File(root, "2000-01-01");
		old.mkdirs();
		write(new File(old, "1.log"), 1);
		File other = new File(root, "notes");
		other.mkdirs();
		logs.deleteExpiredFiles();
		assertFalse(old.exists());
		assertTrue(today.exists() && other.exists());
	}
}
