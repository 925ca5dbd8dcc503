/*
 * Finds external storage mount points that can be written to, measures memory and storage, and
 * deletes or copies files while reporting progress. getWritableStoragePaths builds one list from
 * /proc/mounts and one from vold.fstab. Each list starts with the default external storage path.
 * It keeps only entries that can be read and written and that the vold list also names. The memory
 * helpers read /proc/meminfo and ActivityManager, and the space helpers use StatFs; the size
 * helpers report whole megabytes. Deletion and copying recurse through directories and call a
 * ProgressListener as they go.
 */
package com.altatro.dict.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.altatro.recite.app.StorageConfig;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public final class StorageUtils {
	/**
	 * Read once when the class loads; both path readers seed their lists with it and skip any
	 * mount entry equal to it, so it appears only once.
	 */
	private static final String externalPath = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Both lists are built fresh on each call because filterWritablePaths removes entries from the
	 * first and clears the second.
	 */
	public static List<String> getWritableStoragePaths() {
		List<String> mainList = getMountedPaths();
		List<String> filteredVoldPaths = getVoldPaths();
		return filterWritablePaths(mainList, filteredVoldPaths);
	}

	public static List<String> getMountedPaths() {
		List<String> out = new ArrayList<String>();
		out.add(externalPath);
		try {
			Scanner s = new Scanner(new File("/proc/mounts"));
			while (s.hasNext()) {
				String line = s.nextLine();
				// Only lines for vold-managed block devices count, and the mount point is the
				// second space-separated field; for example "/dev/block/vold/x /mnt/extsd vfat rw"
				// yields "/mnt/extsd".
				if (line.startsWith("/dev/block/vold/")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[1];
					if (element.equals(externalPath)) {
						// don't add the default external storage, we already
						// have it!
					} else {
						out.add(element);
					}
				}
			}
		} catch (Exception e) {
			// If the file is missing or unreadable, the list keeps only the default path.
			e.printStackTrace();
		}
		return out;
	}

	public static List<String> getVoldPaths() {
		List<String> out = new ArrayList<String>();
		out.add(externalPath);
		try {
			Scanner s = new Scanner(new File("/system/etc/vold.fstab"));
			while (s.hasNext()) {
				String line = s.nextLine();
				// In dev_mount lines the mount point is the third field, and anything from the
				// first ':' on is cut off; "dev_mount sdcard /mnt/sdcard:x auto" becomes
				// "/mnt/sdcard".
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[2];
					if (element.contains(":")) {
						element = element.substring(0, element.indexOf(":"));
					}

					if (element.equals(externalPath)) {
						// don't add the default external storage, we already
						// have it!
					} else {
						out.add(element);
					}
				}
			}
		} catch (Exception e) {
			// swallow - don't care
		}
		// If vold.fstab cannot be read, the exception is dropped and only the default path is
		// returned.
		return out;
	}

	/**
	 * Keeps only the readable and writable mount paths that are also listed in
	 * vold.fstab (or are /mnt/ext_sdcard). If just one path is left, known
	 * extra card paths are added when writable.
	 * 
	 * @param mountPaths
	 * @param vold_paths
	 * @return a list of mount points we can write to
	 */
	private static List<String> filterWritablePaths(List<String> mountPaths, List<String> vold_paths) {
		// Remove all unwritable mount paths from the list
		for (int i = mountPaths.size() - 1; i >= 0; i--) {
			// The loop walks backwards so that remove(i) never shifts an entry that has not been
			// checked yet.
			String mountPath = mountPaths.get(i);
			File root = new File(mountPath);
			// A path stays only if it exists, is a directory, is readable and writable, and is
			// also in the vold list or equals /mnt/ext_sdcard.
			if (root.exists() && root.isDirectory() && root.canWrite() && root.canRead()) {
				// These are all writable
				if (vold_paths.contains(mountPath) || mountPath.equals("/mnt/ext_sdcard")) {
					// fine
				} else {
					// remove
					mountPaths.remove(i);
				}
			} else {
				// not writable
				mountPaths.remove(i);
			}
		}

		// This empties the caller's vold list as a side effect.
		vold_paths.clear();

		// When exactly one path is left, the two known card paths are added if they are writable
		// directories not already listed, so the result has at most three entries.
		if (mountPaths.size() == 1) {
			// only one path - try the known extra card paths
			
			if (mountPaths != null) {
				try {
					if (mountPaths.indexOf("/storage/extSdCard") < 0) {
						File f = new File("/storage/extSdCard");
						if (f.exists() && f.isDirectory() && f.canWrite()) {
							mountPaths.add("/storage/extSdCard");
						}
					}

					if (mountPaths.indexOf("/storage/sdcard1") < 0) {
						File f = new File("/storage/sdcard1");
						if (f.exists() && f.isDirectory() && f.canWrite()) {
							mountPaths.add("/storage/sdcard1");
						}
					}
				} catch (Exception e) {
					// swallow - don't care
					e.printStackTrace();
				}
			}

		}

		return mountPaths;
	}

	// adds "/storage/extSdCard" and "/storage/sdcard1" if they exist and are writable
	public static void addExtraSdCards(List<String> list) {

		// A null list is left alone, a path already in the list is not added twice, and
		// file-system errors are only printed.
		if (list != null) {
			try {
				if (list.indexOf("/storage/extSdCard") < 0) {
					File f = new File("/storage/extSdCard");
					if (f.exists() && f.isDirectory() && f.canWrite()) {
						list.add("/storage/extSdCard");
					}
				}

				if (list.indexOf("/storage/sdcard1") < 0) {
					File f = new File("/storage/sdcard1");
					if (f.exists() && f.isDirectory() && f.canWrite()) {
						list.add("/storage/sdcard1");
					}
				}
			} catch (Exception e) {
				// swallow - don't care
				e.printStackTrace();
			}
		}

	}

	/**
	 * 字节为单位
	 * 
	 * @return
	 */
	public static final long getTotalMemory() {
		long initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader("/proc/meminfo");
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			// The first line of /proc/meminfo has the form "MemTotal: 2048000 kB". Splitting on
			// whitespace puts the kB value at index 1, and << 10 multiplies it by 1024, giving
			// 2097152000 bytes here. An IOException leaves the result at 0.
			String firstLine = localBufferedReader.readLine();// total
			// Memory
			String[] memoryLines = firstLine.split("\\s+");

			initial_memory = Long.valueOf((memoryLines[1])).longValue() << 10;// get the memory in bytes
			localBufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return initial_memory;
	}

	/**
	 * 字节为单位
	 * 
	 * @param context
	 * @return
	 */
	public static final long getAvailableMemory(Context context) {
		// The context must not be null; availMem is already in bytes.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/**
	 * get directory size
	 * 
	 * @return unit MB
	 */
	public static long getDirectorySize(File f) {
		try {
			long size = 0;
			// Each recursive call returns whole megabytes, which are scaled back to bytes before
			// file lengths are added, so every subdirectory counts as a whole number of MB. For
			// example, a 3 MB file plus a subdirectory holding 1.5 MB gives 3 + 1 = 4 MB. If
			// listFiles returns null, the exception is caught and 0 is returned.
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getDirectorySize(flist[i]) * 1024 * 1024;
				} else {
					size = size + flist[i].length();
				}
			}
			return size / (1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * 获取可用外部存储空间(MB)
	 * 
	 * @return
	 */
	public static long getAvailableStorageMb() {
		long availableLeft = 0;
		try {
			// Available blocks times block size gives the free bytes on the default external
			// storage. The product is a long because blockSize is a long, and it is then divided
			// down to whole MB; any error yields 0.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

			long blockSize = stat.getBlockSize();
			availableLeft = (stat.getAvailableBlocks() * blockSize) / (1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availableLeft;
	}

	/**
	 * Receives percentage values; deleteWithProgress and the file branch of copyWithProgress call
	 * it with no null check.
	 */
	public interface ProgressListener {
		public void onProgress(Integer progressPercentage);
	}

	/**
	 * 删除文件或者文件夹，支持多级递归
	 * 
	 * @param path
	 * @param dict
	 * @throws IOException
	 */
	public static void deleteWithProgress(String path, boolean dict, ProgressListener listener) throws IOException {
		// Children are deleted depth first, before their directory, and a directory is removed
		// only once listFiles shows it empty.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] listFiles = file.listFiles();
				for (int i = 0; i < listFiles.length; i++) {
					File child = listFiles[i];
					deleteWithProgress(child.getAbsolutePath(), true, listener);
				}
			}

			if (!file.isDirectory()) {
				file.delete();
			} else {
				if (file.listFiles().length == 0) {
					file.delete();
				}
			}
			// Progress is not cumulative: every non-empty path reports 50 and every call, even one
			// with an empty path, reports 90, so a tree sends these values many times.
			listener.onProgress(50);
		}
		listener.onProgress(90);

	}

	public static void copyWithProgress(File sourceLocation, File targetLocation, ProgressListener progresHandler) throws IOException {
		if (sourceLocation.isDirectory()) {
			try {
				// mkdir creates only one level, so the target's parent must already exist.
				if (!targetLocation.exists()) {
					targetLocation.mkdir();
				}
				String[] listStr = sourceLocation.list();
				int listSize = listStr.length;
				for (int i = 0; i < listSize; i++) {
					// Entries whose name equals either StorageConfig constant are skipped,
					// together with everything beneath them.
					if (!StorageConfig.MAIN_CONFIG_SUFFIX.equals(listStr[i]) && !StorageConfig.MOVING_CONFIG_SUFFIX.equals(listStr[i])) {
						File sourceFile = new File(sourceLocation, listStr[i]);
						File targetFile = new File(targetLocation, listStr[i]);
						copyWithProgress(sourceFile, targetFile, progresHandler);
					}
				}
			} catch (IOException e) {
				throw e;
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(sourceLocation);
				out = new FileOutputStream(targetLocation);
				// Progress is per file: bytes copied in 1 KB chunks are reported as a whole
				// percentage of this file's length, and only when that number rises; a 4096-byte
				// file reports 25, 50, 75, 100.
				byte[] buf = new byte[1024];
				int len;
				int curLen = 0;
				int oldProgress = 0;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					curLen += len;
					Integer newProgress = (int) ((float) curLen / (float) sourceLocation.length() * 100);
					if (newProgress > oldProgress) {
						oldProgress = newProgress;
						progresHandler.onProgress(oldProgress);
					}
				}
				in.close();
				out.close();
			} catch (IOException e) {
				// Copy errors are printed and passed on to the caller.
				e.printStackTrace();
				throw e;
			} finally {
				// Closing again here quietly releases both streams when the copy fails partway;
				// closing a stream that is already closed has no effect.
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}
}
