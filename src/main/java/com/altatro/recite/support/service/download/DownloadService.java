/*
 * Runs queued book image downloads one after another on the IntentService worker thread. Each pass
 * asks DownloadHelper for the newest pending row, downloads it into a .tmp file with HTTP range
 * resume, stores the result as the task status, and publishes it through DownloadObservable and a
 * local broadcast. A static state shared with requestStop lets other threads end the current
 * transfer at the next buffer. A connectivity receiver, alive while the service exists, restarts
 * the queue on Wi‑Fi and stops it otherwise.
 */
package com.altatro.recite.support.service.download;

import com.altatro.recite.R;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.ReciteCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DownloadService extends IntentService {

  /**
   * download returns STOP_REQUESTED, DONE or FAILED, and the loop stores that value as the task
   * status. DownloadHelper treats status 3, which is DONE here, as finished.
   */
  private static int STATE_IDLE = 0;
  private static int STATE_RUNNING = 1;
  private static int STATE_STOP_REQUESTED = 2;
  private static int STATE_DONE = 3;
  private static int STATE_FAILED = 4;
  private static int STATE_DESTROYED = 5;
  private static int STATE_UNUSED = 6;
  private static int state = STATE_IDLE;
  private NetworkReceiver receiver;

  public DownloadService() {
    super("download");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    receiver = new NetworkReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(receiver, filter);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A pass already marked as running is left to continue. Each pass sets state back to DONE when
    // it ends.
    if (state == STATE_RUNNING){
      return;
    }

    try {
      while (true) {
        DownloadTask task = DownloadHelper.getNextPendingTask();

        if (task == null) {
          break;
        }

        // The progress notification appears before the transfer starts and is cancelled after it,
        // whatever the result.
        task.setNotification(new DownloadNotification(task, JniApi.appcontext));
        DownloadObservable.getInstance().setCurrent(task);
        int result = download(task);
        task.setStatus(result);

        // A failed book is dropped from the queue, so the loop moves on instead of retrying it.
        // Its progress notice is swapped for a failure notice shown for about 1.5 seconds, which
        // holds up the worker meanwhile.
        if (result == STATE_FAILED) {
          DownloadHelper.removeTask(task);
          DownloadHelper.clearLastModified(task);
          task.getNotification().cancel();
          Thread.sleep(300);
          DownloadNotification notification = new DownloadNotification(task, JniApi.appcontext, getString(R.string.download_book_fail));
          notification.show();
          Thread.sleep(1500);
          notification.cancel();
          DownloadObservable.getInstance().publish(task);
        } else {
          if (result == STATE_DONE) {
            DownloadHelper.clearLastModified(task);
          }

          // A stopped transfer stores status 2, which is still below 3, so the row stays pending
          // and the next pass resumes from the .tmp file.
          DownloadHelper.updateTask(task);
          DownloadObservable.getInstance().publish(task);
        }
        task.getNotification().cancel();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.altatro.book.download.image_finish").putExtra("show_book_id", task.getId()));

        // Only a stop request ends the loop early. Otherwise it runs until no pending row is left.
        if (state != STATE_STOP_REQUESTED) {
             continue;
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    state = STATE_DONE;
  }

  public static void requestStop() {
    state = STATE_STOP_REQUESTED;
  }

  /**
   * Returns STOP_REQUESTED, returns FAILED for any exception, or returns DONE after the .tmp file
   * is renamed to the task path.
   */
  private static int download(DownloadTask task) {
    state = STATE_RUNNING;

    String url = task.getUrl();
    HttpURLConnection conn = null;
    InputStream stream = null;
    BufferedOutputStream outputStrem = null;

    try {
      File localFile = new File(task.getPath());
      // A zero size marks a fresh task. The row is written first, then the size from ApiClient is
      // kept on the task and saved later by the loop's updateTask call.
      if (task.getFileSize() == 0) {
        DownloadHelper.updateTask(task);
        task.setFileSize(ApiClient.getContentLength(url));
      }

      ReciteCache.ensureDirectory(localFile.getParent());

      conn  = (HttpURLConnection) new URL(ApiClient.serverUrl(url)).openConnection();
      conn.setRequestProperty("User-Agent", ApiClient.getInstance().userAgent);
      conn.setRequestProperty("EudicUserAgent", ApiClient.getInstance().userAgent);
      String authHeader = null;
      try {
        URI targeturi;
        targeturi = new URI(url);
        authHeader = ApiClient.buildAuthHeader(targeturi);
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      conn.setRequestProperty("Authorization", authHeader);


      // 断点续传
      File tmpFile = new File(localFile.getAbsolutePath() + ".tmp");
      if (tmpFile.exists()) {
        conn.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");
      }

      conn.setRequestProperty("Accept-Encoding", "identity");
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext);
      // If-Range sends the Last-Modified value saved from the previous attempt, so the server
      // answers 206 only while the file is unchanged. A 200 reply causes the tmp file to be
      // rewritten from its start.
      conn.setRequestProperty("If-Range", sp.getString(url, ""));
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(30000);
      conn.connect();
      String modified = conn.getHeaderField("Last-Modified");
      SharedPreferences.Editor edit = sp.edit();
      edit.putString(url, modified);
      edit.commit();

      stream = conn.getInputStream();
      int size = conn.getContentLength();
      if (size <= 0) {
        throw new RuntimeException("unknown file size ");
      }

      if (stream == null) {
        throw new RuntimeException("stream is null");
      }

      File f = new File(LocalStorage.getLibraryPath());
      f.mkdir();
      double downloaded = 0;
      // On a 206 reply the content length counts only the remaining bytes, so the part already on
      // disk is added. For example, 40000 bytes kept plus a length of 60000 gives size 100000, and
      // reading the next 8192 bytes gives 48192/100000, or 48%.
      if (conn.getResponseCode() == 206) {
        outputStrem = new BufferedOutputStream(new FileOutputStream(tmpFile, true));
        downloaded = tmpFile.length();
        size = (int) (size + downloaded);
      } else {
        outputStrem = new BufferedOutputStream(new FileOutputStream(tmpFile));
      }

      byte[] buffer = new byte[8192];
      int read;
      while (true) {
        // This check runs before each read, so a stop keeps what was written and leaves the .tmp
        // file for a later Range request.
        if (state == STATE_STOP_REQUESTED) {
          outputStrem.close();
          return STATE_STOP_REQUESTED;
        }

        if ((read = stream.read(buffer)) > 0) {
          outputStrem.write(buffer, 0, read);
          downloaded += read;
          int progress = (int) ((downloaded / size) * 100);
          // Publishing only when the whole percent rises limits notification and observer updates
          // to about one per percent at most.
          if (progress > task.getProgress()) {
            task.setProgress( progress );
            task.getNotification().updateProgress(progress);
            DownloadObservable.getInstance().publish(task);
          }
        }
        if (read <= 0) {
          break;
        }
      }

      outputStrem.flush();
      outputStrem.close();
      stream.close();

      tmpFile.renameTo(localFile);

    } catch (Exception e) {
      e.printStackTrace();
      return STATE_FAILED;
    } finally {
      // Done, stopped or failed, the streams and the connection are let go.
      try {
        if (outputStrem != null) outputStrem.close();
        if (stream != null) stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (conn != null) conn.disconnect();
    }

    return STATE_DONE;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
    state = STATE_DESTROYED;
  }

  final class NetworkReceiver extends BroadcastReceiver {

    private DownloadService service;

    NetworkReceiver() {
      this.service = DownloadService.this;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      ConnectivityManager connectivityManager = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      boolean res = false;

      // Only a connected Wi‑Fi network counts. Mobile data alone stops the queue.
      if ((wifiInfo != null) && (wifiInfo.isConnected())) {
        res = true;
      }

      if (res) {
        DownloadHelper.startDownloadService(context);
      } else {
        DownloadService.requestStop();
      }
    }
  }
}
