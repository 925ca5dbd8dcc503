/* Stand-in for the Tencent open SDK's log helpers. */
package com.tencent.open.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtils {
	public static final class DateUtils {
		/** A fixed locale, so day-folder names do not change with the device's locale. */
		public static SimpleDateFormat createFormat(String pattern) {
			return new SimpleDateFormat(pattern, Locale.US);
		}
	}

	public static final class FileUtils {
		/** Deletes a file or a folder with all it holds. */
		public static boolean delete(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			return file.delete();
		}
	}
}
