/*
 * Stand-in for the Bugly crash reporter. Nothing is sent anywhere: the stack trace of an uncaught
 * exception is kept in the app's files dir (crash/yyyy-MM-dd/N.log, through LogFileManager), then
 * the previous handler runs.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import com.tencent.open.log.LogFileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashReport {
	private static boolean installed;

	public static synchronized void initCrashReport(Context context) {
		if (installed) {
			return;
		}
		installed = true;
		final LogFileManager files = new LogFileManager(new File(context.getFilesDir(), "crash"), 10,
				256 * 1024, 4096, "CrashReport", 10000L, 10, ".log", 7L * 24 * 3600 * 1000);
		files.deleteExpiredFiles();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				try {
					PrintWriter out = new PrintWriter(new FileWriter(files.getCurrentFile(), true));
					out.println(new Date() + " " + thread.getName());
					e.printStackTrace(out);
					out.close();
				} catch (IOException ignored) {
				}
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
