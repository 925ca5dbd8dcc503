/*
 * Lays out the on-disk tree under the library path's .reciteRes folder, builds per-user cache
 * keys, decodes bitmaps at reduced size, and offers file, stream and value-conversion helpers.
 * initDirectories must run first, because every path getter concatenates onto the static directory
 * fields it sets. Each offline book is a folder under books/ holding words.db and images.db.
 * getDownloadState combines those files with a DownloadHelper task into a numeric state, and
 * deletions rename a file to a timestamped name before removing it.
 */
package com.altatro.recite.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public final class ReciteCache {
	/**
	 * Root of the .reciteRes tree, with a trailing slash. It is null until initDirectories finds a
	 * library path, and cbResDir, booksDir and imagesDir are built from it.
	 */
	public static String appDir = null;
	public static String cbResDir = null;
	public static String booksDir = null;
	private static String imagesDir = null;
	public static String apkPathPattern= appDir + "apk%s.zip";

	public static void initDirectories() {
		// Nothing is set when the library path is empty, so every directory field keeps its
		// previous value.
		if (!TextUtils.isEmpty(LocalStorage.sharedInstance().getLibraryPath())) {
			appDir = LocalStorage.sharedInstance().getLibraryPath() + "/.reciteRes/";
			if (!newFile(appDir).exists()) {
				ensureDirectory(appDir);
			}
			cbResDir = appDir + "cbRes/";
			if (!newFile(cbResDir).exists()) {
				ensureDirectory(cbResDir);
			}
			booksDir = appDir + "books/";
			if (!newFile(booksDir).exists()) {
				ensureDirectory(booksDir);
			}
			imagesDir = appDir + "images/";
			if (!newFile(imagesDir).exists()) {
				ensureDirectory(imagesDir);
			}
			// Rebuilt now that appDir holds the real root. For version name 2.1 the path becomes
			// appDir plus apk2.1.zip, and that file for the running version is deleted if present.
			apkPathPattern= appDir + "apk%s.zip";
			String apkPath = String.format(apkPathPattern, getAppVersionName());
			File apk = newFile(apkPath);
			if (apk.exists()) {
				deleteFile(apk);
			}
		}
	}

	/**
	 * The avatar file is per user: the library path, then .avatar_, then the stored
	 * tool_auth_UserId setting, then .jpg.
	 */
	public static String getAvatarPath() {
		return LocalStorage.getLibraryPath() + "/.avatar_" + JniApi.getAppSetting("tool_auth_UserId") + ".jpg";
	}

	/**
	 * Looks up the file named after the URL's hashCode with a .jpg suffix and decodes it within
	 * the 800 by 800 bound.
	 */
	public static synchronized Bitmap getCachedImage(String url) {
		return decodeImageFile("sdcard/eudb_fr/images/" + url.hashCode() + ".jpg");
	}

	private static final int MAX_WIDTH = 800;
	private static final int MAX_HEIGHT = 800;

	public static synchronized Bitmap decodeImageFile(String path) {
		return decodeScaledFile(path, MAX_WIDTH, MAX_HEIGHT);
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
	 * for calculateInSampleSize; the second decodes the pixels at that sample size. It shares the
	 * class lock with the other synchronized decoders.
	 */
	public static synchronized Bitmap decodeScaledFile(String path, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static synchronized Bitmap decodeScaledResource(int resId, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(JniApi.appcontext.getResources(),resId,options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(JniApi.appcontext.getResources(),resId, options);
	}

	/**
	 * Starts at 1 and only changes when a side exceeds the request. The first guess divides the
	 * shorter side by its requested size; the value then grows until pixels divided by its square
	 * are at most twice the requested area. For 4000x3000 at 800x800: round(3000/800) = 4, and
	 * 12,000,000/16 = 750,000 is under 1,280,000, so 4 is returned. For 8000x1000: round(1000/800)
	 * = 1; 2 still leaves 2,000,000 pixels, so 3 is returned, giving about 888,889.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory, so this will take extra
			// care.
			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = (reqWidth * reqHeight)<<1;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns null for an empty name. Logged-in users get keys from their user id, others from the
	 * device ANDROID_ID. LOG keys also carry DateUtils.today(), so they change daily. Example:
	 * user 42, WORD and name book1 give word-u-42-u-book1.
	 */
	public static String buildCacheKey(DataFileKind kind, String name) {
		String key = null;
		if (!TextUtils.isEmpty(name)) {
			if (AuthStore.isLoggedIn()) {
				String uid = AuthStore.getUserId();
				if (kind == DataFileKind.WORD) {
					key = String.format("word-u-%s-u-%s", uid, name);
				} else if (kind == DataFileKind.LOG) {
					key = String.format("statistic-u-%s-u-%s-u-%s", uid, name, DateUtils.today());
				} else {
					key = String.format("config-u-%s-u-%s", uid, name);
				}
			} else {
				String androidId = null;
				try {
					androidId = Settings.Secure.getString(JniApi.appcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// When the ANDROID_ID can't be read, a fresh random UUID is used, so such keys
				// differ on every call.
				if (TextUtils.isEmpty(androidId)) {
					androidId = UUID.randomUUID().toString();
				}
				if (kind == DataFileKind.WORD) {
					key = String.format("%s-worddefault-%s", androidId, name);
				} else if (kind == DataFileKind.LOG) {
					key = String.format("%s-u-statistic-u-default-u-%s-u-%s", androidId, name, DateUtils.today());
				} else {
					key = String.format("%s-bookdefault-%s", androidId, name);
				}
			}
		}
		return key;
	}

	/**
	 * Returns true when recite.cblite or recite.cblite2 is available.
	 * 
	 * @return True when recite.cblite or recite.cblite2 is available
	 */
	public static boolean hasCbLiteFiles() {
		try {
			return newFile(cbResDir + File.separator + "recite.cblite").exists() || newFile(cbResDir + File.separator + "recite.cblite2").exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getImagesDir() {
		return imagesDir;
	}

	public static String getDownloadCacheDbPath() {
		return appDir + "downloadCache.db";
	}

	public static String getWordsDbPath(final String dirname) {
		return getBookDir(dirname) + "words.db";
	}

	public static String getImagesDbPath(final String dirname) {
		return getBookDir(dirname) + "images.db";
	}

	/**
	 * Every per-book path hangs off this folder (booksDir, then the name, then a separator), so it
	 * relies on initDirectories having set booksDir.
	 */
	public static String getBookDir(final String dirname) {
		return booksDir + dirname + File.separator;
	}

	/**
	 * Returns the names of the entries in books/, or null when books/ is not a directory.
	 */
	public static String[] listOfflineBooks() {
		File dir = newFile(booksDir);
		if (dir.isDirectory()) {
			return dir.list();
		}
		return null;
	}

	/**
	 * Gives the formatted size of the book folder, or an empty string if measuring it throws.
	 */
	public static String getBookSizeText(String dir) {
		String bookSize = "";
		try {
			File bookDir = newFile(getBookDir(dir));
			bookSize = formatFileSize(folderSize(bookDir));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookSize;
	}

	public static String getDailyDbPath() {
		return appDir + "daily.db";
	}

	public static boolean hasDownloadCacheDb() {
		return newFile(getDownloadCacheDbPath()).exists();
	}

	public static boolean hasBookDir(final String dirname) {
		return newFile(getBookDir(dirname)).exists();
	}

	/**
	 * A zero-length words.db counts as absent; images.db is checked for existence alone.
	 */
	public static boolean hasWordsDb(final String dirname) {
		File dbFile = newFile(getWordsDbPath(dirname));
		return dbFile.exists() && dbFile.length() > 0;
	}

	public static boolean hasImagesDb(final String dirname) {
		return newFile(getImagesDbPath(dirname)).exists();
	}

	public static boolean hasImagesDbTmp(final String dirname) {
		return newFile(newFile(getImagesDbPath(dirname)).getAbsolutePath() + ".tmp").exists();
	}

	public static boolean deleteBook(final String dirname) {
		try {
			File file = newFile(getBookDir(dirname));
			if (file.exists()) {
				deleteRecursively(file);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Renames the file to its absolute path plus the current millis, then deletes the renamed
	 * file, so the original path is free once the rename succeeds. When the rename fails, nothing
	 * is deleted and false is returned.
	 */
	public static boolean deleteFile(File file) {
		File del = new File(file.getAbsolutePath() + System.currentTimeMillis());
		if (file.renameTo(del)) {
			return del.delete();
		}
		return false;
	}

	/**
	 * Closes the image book for this dirname through ReciteManager before removing the file. A
	 * true result only means nothing threw, since deleteFile's result is not checked.
	 */
	public static boolean deleteImagesDb(final String dirname) {
		try {
			File file = newFile(getImagesDbPath(dirname));
			if (file.exists()) {
				ReciteManager.getInstance().closeImageBook(dirname);
				deleteFile(file);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean deleteImagesDbTmp(final String dirname) {
		try {
			File file = newFile(getImagesDbPath(dirname) + ".tmp");
			if (file.exists()) {
				file.delete();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Children are removed before their parent, because a directory is only deleted when it is
	 * empty.
	 */
	public static void deleteRecursively(File root) {
		if (root.isDirectory()) {
			for (File file : root.listFiles()) {
				deleteRecursively(file);
			}
		}
		deleteFile(root);
	}

	/**
	 * Returns 3 when images.db exists. Otherwise, when DownloadHelper has a task for dirname, it
	 * returns 2 if images.db.tmp exists, else 0 for task status 3 and 1 for any other status. It
	 * returns 0 when there is no task or on any exception.
	 */
	public static int getDownloadState(final String dirname) {
		try {
			if (hasImagesDb(dirname)) return 3;
			DownloadTask task = DownloadHelper.getTaskById(dirname);
			if (task != null) {
				if (newFile(newFile(getImagesDbPath(dirname)).getAbsolutePath() + ".tmp").exists()) {
					return 2;
				}
				return task.getStatus() == 3 ? 0 : 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String appendIndex(final String name, final int index) {
		return name + "_" + index;
	}

	/**
	 * Counts sqlite_master rows of type table with the given name, which is bound as a query
	 * argument, so a null name is bound as the text null. Returns false only when the query runs
	 * and the count is 0.
	 */
	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean result = false;
		if (db != null) {
			try {
				String sql = "SELECT COUNT (*) FROM sqlite_master where type = 'table' and name = ?;";
				Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(tableName)});
				boolean found = false;
				if (cursor != null && cursor.moveToFirst()) {
					int count = cursor.getInt(0);
					found = (count != 0) ? true : false;
				}
				if(cursor != null){
					cursor.close();
				}
				if (!found) {
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// a missing database or a failed query counts as existing
		return true;
	}

	public static File newFile(String name) {
		return new File(name);
	}

	public static void ensureDirectory(String path) {
		File dir = newFile(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Picks the unit from the base-1024 logarithm and shows at most one decimal. Example: 1536
	 * gives a log of 1.06, so group 1, and 1536/1024 = 1.5 yields 1.5 KB. Zero or negative sizes
	 * give 0.
	 */
	public static String formatFileSize(long size) {
		if (size <= 0) return "0";
		final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile()) length += file.length();
			else length += folderSize(file);
		}
		return length;
	}

	/**
	 * Copies the named asset to destFolder under the same name, overwriting any file already
	 * there.
	 */
	public static void copyAsset(Context context, String filename, String destFolder) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			File outFile = new File(destFolder, filename);
			out = new FileOutputStream(outFile);
			copyStream(in, out);
			// Each stream is set to null once closed, so the catch block skips it; the output file
			// is deleted only when out was still open at the failure.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (IOException e) {
			// a failed copy is ignored; its streams are closed and a partly written file is
			// removed, so a caller that copies a missing file copies it again
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (out != null) {
				new File(destFolder, filename).delete();
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is flushed or closed here.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static String getAppVersionName() {
		try {
			return JniApi.appcontext.getPackageManager().getPackageInfo(JniApi.appcontext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "1.0.0";
	}

	/**
	 * Asks Universal Image Loader's disk cache for the file cached for the fixed cover URL.
	 * Returns its path, or null when nothing is cached.
	 */
	public static String getCoverImagePath() {
		return ImageLoader.getInstance().getDiskCache().get("http://static.dictapp.example/recite/cover.jpg")==null?null:ImageLoader.getInstance().getDiskCache().get("http://static.dictapp.example/recite/cover.jpg").getPath();
	}

	public static boolean hasCoverImage() {
		final String path = getCoverImagePath();
		if (TextUtils.isEmpty(path)) return false;
		return newFile(path).exists();
	}

	/**
	 * Integer and Double become Long, with a Double truncated toward zero (3.9 gives 3). Anything
	 * else is cast, so null stays null, and a failed cast yields 0.
	 */
	public static Long toLong(Object value) {
		Long k;
		try {
			if (value instanceof Integer)
			k = Long.valueOf(((Integer) value).longValue());
			else if (value instanceof Double)
				k = Long.valueOf(((Double) value).longValue());
			else {
				k = (Long) value;
			}
		} catch (Exception e) {
			e.printStackTrace();
			k = 0L;
		}
		return k;
	}

	public static String toStringSafe(Object value) {
		String k;
		try {
			if (value instanceof String)
				k = (String) value;
			else {
				k = String.valueOf(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			k = "";
		}
		return k;
	}

	public static void writeFile(String text, String path) {
		try {
			FileWriter writer = null;
			try {
				writer = new FileWriter(path);
				writer.write(text);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a missing file. Otherwise every line gets a trailing newline, so a one-line
	 * file abc yields abc plus a newline. A read error returns what was read so far.
	 */
	public static String readFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (Exception e) {

		}
		return text.toString();
	}

	/**
	 * Gson adapter that writes and reads Date values as UTC text with a literal Z suffix. Both
	 * directions lock the shared SimpleDateFormat, which is not thread-safe.
	 */
	private static final class UtcDateAdapter implements com.google.gson.JsonDeserializer, com.google.gson.JsonSerializer {
		private final DateFormat dateFormat;

		private UtcDateAdapter() {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Dates on the JSON are UTC
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public com.google.gson.JsonElement serialize(Object date, Type type, com.google.gson.JsonSerializationContext serializationContext) {
			return formatDate((Date) date);
		}

		@Override
		public Object deserialize(com.google.gson.JsonElement jsonElement, Type type, com.google.gson.JsonDeserializationContext deserializationContext) throws com.google.gson.JsonParseException {
			return parseDate(jsonElement);
		}

		public synchronized com.google.gson.JsonElement formatDate(Date date) {
			synchronized (dateFormat) {
				final String dateString = dateFormat.format(date);
				return new com.google.gson.JsonPrimitive(dateString);
			}
		}

		/**
		 * Text that doesn't match the pattern becomes a JsonSyntaxException carrying that text.
		 */
		public synchronized Date parseDate(com.google.gson.JsonElement jsonElement) {
			try {
				synchronized (dateFormat) {
					return dateFormat.parse(jsonElement.getAsString());
				}
			} catch (ParseException e) {
				throw new com.google.gson.JsonSyntaxException(jsonElement.getAsString(), e);
			}
		}

	}
}
