/*
 * Manages a tree of rolling log files: one subdirectory per calendar day under the log directory,
 * each day holding files named by an integer index plus the suffix. getCurrentFile maps the
 * current time to that day's directory, creating it if needed. It then picks the highest-indexed
 * file, moves to the next index once that file is too large, and deletes the lowest indices beyond
 * the count limit. deleteExpiredFiles separately removes whole day directories older than maxAge.
 */
package com.tencent.open.log;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

public class LogFileManager
{
  /**
   * Shared by getDateDir for naming and parseDateFromName for reading back, so directory names
   * round-trip through one pattern.
   */
  private static SimpleDateFormat dateFormat = LogUtils.DateUtils.createFormat("yyyy-MM-dd");

  private static FileFilter directoryFilter = new FileFilter()
  {
    public final boolean accept(File paramFile)
    {
      // parseDateFromName returns -1 on failure, so directories whose names are not dates in this
      // pattern are never treated as expired.
      return (paramFile.isDirectory()) && (LogFileManager.parseDateFromName(paramFile) > 0L);
    }
  };
  private int bufferSize;
  private Comparator<? super File> comparator = new Comparator()
  {
    public final int compare(Object paramObject1, Object paramObject2)
    {
      // Numeric order, so index 10 sorts after 9, unlike plain name order.
      return LogFileManager.parseFileIndex((File)paramObject1) - LogFileManager.parseFileIndex((File)paramObject2);
    }

    private int compareFiles(File paramFile1, File paramFile2)
    {
      return LogFileManager.parseFileIndex(paramFile1) - LogFileManager.parseFileIndex(paramFile2);
    }
  };
  private FileFilter fileFilter = new FileFilter()
  {
    public final boolean accept(File paramFile)
    {
      // The index is the text before the first dot, so the file is rejected unless that prefix
      // parses as an integer.
      return (paramFile.getName().endsWith(LogFileManager.this.getFileSuffix())) && (LogFileManager.parseFileIndex(paramFile) != -1);
    }
  };
  private String fileSuffix;
  private long maxAge;
  private int maxFileCount;
  private int maxFileSize;
  private int maxRetries;
  private File logDir;
  private long rollInterval;
  private String tag;

  /**
   * Each default below is replaced by the matching argument through its setter.
   */
  public LogFileManager(File logDir, int maxFileCount, int maxFileSize, int bufferSize, String tag, long rollInterval, int maxRetries, String fileSuffix, long maxAge)
  {
    this.tag = "Tracer.File";

    this.maxFileSize = Integer.MAX_VALUE;

    this.maxFileCount = Integer.MAX_VALUE;

    this.bufferSize = 4096;

    this.rollInterval = 10000L;

    this.maxRetries = 10;

    this.fileSuffix = ".log";

    this.maxAge = Long.MAX_VALUE;
    setLogDir(logDir);
    setMaxFileCount(maxFileCount);
    setMaxFileSize(maxFileSize);
    setBufferSize(bufferSize);
    setTag(tag);
    setRollInterval(rollInterval);
    setMaxRetries(maxRetries);
    setFileSuffix(fileSuffix);
    setMaxAge(maxAge);
  }

  public File getCurrentFile()
  {
    return resolveFileForTime(System.currentTimeMillis());
  }

  private File resolveFileForTime(long paramLong)
  {
    return selectLogFile(getDateDir(paramLong));
  }

  public File getDateDir(long paramLong)
  {
    // mkdirs runs on every call, so the directory exists before selectLogFile lists it.
    File localFile = new File(getLogDir(), dateFormat.format(Long.valueOf(paramLong)));
    localFile.mkdirs();
    return localFile;
  }

  // Picks the newest indexed file in the directory, rolling over to the next index when it is
  // too large, and deletes the oldest files beyond the configured count.
  private File selectLogFile(File paramFile)
  {
    File[] arrayOfFile = listLogFiles(paramFile);
    // A missing, unreadable or empty directory starts at index 1; this only builds the path
    // without creating the file.
    if ((arrayOfFile == null) || (arrayOfFile.length == 0))
      return new File(paramFile, "1" + getFileSuffix());
    sortFiles(arrayOfFile);
    File localFile1 = arrayOfFile[(arrayOfFile.length - 1)];
    // Count of oldest files to drop, e.g. 7 files with a limit of 5 gives 2; a negative value
    // deletes nothing.
    int i = arrayOfFile.length - getMaxFileCount();
    long l = localFile1.length();
    // Example: files 1 to 5, limit 5, file 5 over the size limit returns index 6 and raises the
    // count to 1, so index 1 is deleted.
    if ((int)l > getMaxFileSize())
    {
      int j = parseFileIndex(localFile1);
      localFile1 = new File(paramFile, j + 1 + getFileSuffix());
      i += 1;
    }
    int j = 0;
    while (j < i)
    {
      // Sorting ascending puts the lowest indices first; delete results are ignored.
      arrayOfFile[j].delete();
      j += 1;
    }
    return localFile1;
  }

  public File[] listLogFiles(File paramFile)
  {
    return paramFile.listFiles(this.fileFilter);
  }

  public void deleteExpiredFiles()
  {
    if (getLogDir() == null)
      return;
    File[] arrayOfFile = getLogDir().listFiles(directoryFilter);
    if (arrayOfFile == null)
      return;
    int i = 0;
    while (i < arrayOfFile.length)
    {
      long l1 = parseDateFromName(arrayOfFile[i]);
      long l2 = System.currentTimeMillis();
      // Age runs from the start of the directory's date, as parsed, to now, in milliseconds.
      if (l2 - l1 > getMaxAge())
        LogUtils.FileUtils.delete(arrayOfFile[i]);
      i += 1;
    }
  }

  public File[] sortFiles(File[] paramArrayOfFile)
  {
    Arrays.sort(paramArrayOfFile, this.comparator);
    return paramArrayOfFile;
  }

  private static int parseFileIndex(File paramFile)
  {
    int i = -1;
    try
    {
      String name = paramFile.getName();
      // A name without a dot makes substring throw, and the catch leaves -1.
      i = Integer.parseInt(name.substring(0, name.indexOf('.')));
    }
    catch (Exception e)
    {
    }
    return i;
  }

  public static long parseDateFromName(File paramFile)
  {
    long l;
    try
    {
      l = dateFormat.parse(paramFile.getName()).getTime();
    }
    catch (Exception e)
    {
      // Any parse failure yields -1, which callers treat as not a dated name.
      l = -1L;
    }
    return l;
  }

  public String getTag()
  {
    return this.tag;
  }

  public void setTag(String paramString)
  {
    this.tag = paramString;
  }

  /**
   * Compared in selectLogFile against the newest file's length in bytes.
   */
  public int getMaxFileSize()
  {
    return this.maxFileSize;
  }

  public void setMaxFileSize(int paramInt)
  {
    this.maxFileSize = paramInt;
  }

  public int getMaxFileCount()
  {
    return this.maxFileCount;
  }

  public void setMaxFileCount(int paramInt)
  {
    this.maxFileCount = paramInt;
  }

  public int getBufferSize()
  {
    return this.bufferSize;
  }

  public void setBufferSize(int paramInt)
  {
    this.bufferSize = paramInt;
  }

  public void setRollInterval(long paramLong)
  {
    this.rollInterval = paramLong;
  }

  public File getLogDir()
  {
    return this.logDir;
  }

  public void setLogDir(File paramFile)
  {
    this.logDir = paramFile;
  }

  public int getMaxRetries()
  {
    return this.maxRetries;
  }

  public void setMaxRetries(int paramInt)
  {
    this.maxRetries = paramInt;
  }

  /**
   * Used both to filter existing files and to name new ones, so files with another suffix are
   * ignored.
   */
  public String getFileSuffix()
  {
    return this.fileSuffix;
  }

  public void setFileSuffix(String paramString)
  {
    this.fileSuffix = paramString;
  }

  /**
   * Milliseconds; Long.MAX_VALUE keeps every directory.
   */
  public long getMaxAge()
  {
    return this.maxAge;
  }

  public void setMaxAge(long paramLong)
  {
    this.maxAge = paramLong;
  }
}
