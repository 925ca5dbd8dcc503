/*
 * Asks the server for a newer app version and offers to download and install it. checkUpdateIfDue
 * runs a quiet CheckTask when no check is recorded or more than a day has passed.
 * checkUpdateWithProgress shows a spinner and passes a non-empty request type, so a "no new
 * version" result is also shown as a toast. A JSON reply with a "version" key opens
 * showUpdateDialog, whose download button starts DownloadTask behind a horizontal progress dialog.
 * The finished APK goes to the installer through an ACTION_VIEW intent, and the dialog and task
 * fields are shared between the outer class and both inner tasks.
 */
package com.altatro.recite.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.altatro.recite.R;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public final class UpdateChecker {
    private Activity activity;
    private ProgressDialog progressDialog;
    private ProgressDialog downloadDialog;
    private DownloadTask downloadTask;

    /**
     * Key for the last successful check time in default shared preferences. Only handleResult
     * writes it, after a reply that is neither empty nor "error".
     */
    private static String lastCheckKey = "key_last_update_check_time";

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns 0 when no check has been recorded.
     */
    public final long getLastCheckTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getLong(lastCheckKey, 0);
    }

    /**
     * Triggers update check if a day has passed since last check
     */
    public final void checkUpdateIfDue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long lastCheck = prefs.getLong(lastCheckKey, 0);
        long interval = System.currentTimeMillis() - lastCheck;
        // A day is 1000*60*60*24 = 86,400,000 ms. If the last check was 25 hours ago the interval
        // is 90,000,000 ms, so a check runs; a stored 0 means never checked.
        if (lastCheck == 0 || interval > (1000L * 60 * 60 * 24)) {
            // The empty argument leaves requestType empty, so a "no new version" result stays
            // silent.
            new CheckTask().execute("");
        }
    }

    public final void checkUpdateWithProgress() {
        String msg = activity.getString(R.string.progress_check_update);
        // The old spinner is dismissed before the field is replaced, so it does not stay on screen
        // with no reference.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // The non-empty argument marks the check as user-requested.
        new CheckTask().execute("show-toast");
    }

    /**
     * Calls ReciteApi.checkAppVersion off the UI thread and passes the raw reply to handleResult
     * on the UI thread.
     */
    private final class CheckTask extends AsyncTask<String, Integer, String> {

        /**
         * Set from the first execute argument; non-empty means the user asked, which turns on the
         * "no new version" toasts.
         */
        private String requestType;

        @Override
        protected String doInBackground(String... params) {
            if (params.length > 0) {
                requestType = params[0];
            }
            String result;
            try {
                result = ReciteApi.checkAppVersion();
            } catch (Exception e) {
                e.printStackTrace();
                // The sentinel lets handleResult tell a failed request apart from an empty reply,
                // which means no update.
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        /**
         * The steps run in this order: dismiss the spinner, treat an empty reply as no update, and
         * show the error toast for "error" whatever the request type. The timestamp is stored only
         * after those cases, so a failed check is retried next time, while unparsable JSON still
         * counts as checked.
         */
        protected void handleResult(String response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            boolean hasRequest = requestType != null && requestType.length() > 0;
            if (response == null || response.length() <= 0) {
                if (hasRequest) {
                    ToastHelper.showInfoToast(activity, activity.getString(R.string.toast_not_new_version));
                }
                return;
            }
            if ("error".equals(response)) {
                ToastHelper.showErrorToast(activity, activity.getString(R.string.toast_update_check_error));
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putLong(lastCheckKey, System.currentTimeMillis()).commit();
            try {
                Gson gson = new Gson();
                // Gson fills a raw HashMap and the values are cast to String. A non-string value
                // throws, and the catch below prints it.
                HashMap map = gson.fromJson(response, HashMap.class);
                if (map.containsKey("version")) {
                    String version = (String) map.get("version");
                    String info = (String) map.get("info");
                    String url = (String) map.get("url");
                    showUpdateDialog(version, info, url);
                } else if (hasRequest) {
                    ToastHelper.showInfoToast(activity, activity.getString(R.string.toast_not_new_version));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same spinner setup as checkUpdateWithProgress but starts no check; the next CheckTask result
     * dismisses it.
     */
    public final void showProgress(String msg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * The title is the update label followed by ": " and the version. The info text is appended to
     * the message prefix.
     */
    public final void showUpdateDialog(final String version, String info, final String url) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.alert_title_update) + ": " + version);
        dialog.setMessage(activity.getString(R.string.alert_update_message_prefix) + info);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog must exist before the task runs, because onProgressUpdate
                // and onPostExecute use downloadDialog without a null check.
                showDownloadProgress();
                downloadTask = new DownloadTask();
                // Argument order matters: doInBackground reads the url at index 0 and the version
                // at index 1.
                downloadTask.execute(url, version);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });
        dialog.show();
    }

    public final void showDownloadProgress() {
        downloadDialog = new ProgressDialog(activity);
        downloadDialog.setTitle(activity.getString(R.string.alert_download_update_apk));
        downloadDialog.setMessage(activity.getString(R.string.progress_download_update));
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);
        // Cancelling the dialog cancels the task with interruption. AsyncTask then calls
        // onCancelled, which deletes the partial file.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                }
            }
        });
        downloadDialog.show();
    }

    /**
     * Streams the APK into a "_tmp" file, reports percent progress, and renames the file to its
     * versioned name only once the whole body has been written.
     */
    private final class DownloadTask extends AsyncTask<String, Float, String> {
        /**
         * Set in doInBackground and read by onCancelled to remove a partial download.
         */
        private String tempPath;

        @Override
        protected void onProgressUpdate(Float... values) {
            // The float percentage is cut down to an int for the 0-100 bar.
            downloadDialog.setProgress(values[0].intValue());
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String version = params[1];

            // ReciteCache.apkPathPattern is a format string that takes the version. The "_tmp"
            // suffix keeps an unfinished file apart from the final APK name.
            tempPath = String.format(ReciteCache.apkPathPattern + "_tmp", version);
            // A version containing '/' or the platform separator is rejected. The null result is
            // reported as a failed download.
            if (version != null && (version.indexOf('/') >= 0 || version.indexOf(File.separatorChar) >= 0)) {
                return null;
            }
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                // The request goes to the URL resolved by ApiClient.serverUrl, while the
                // Authorization header is built from the unresolved url.
                URL u = new URL(ApiClient.serverUrl(url));
                // Any APK already saved for this version is removed, so it is downloaded again.
                File existFile = new File(String.format(ReciteCache.apkPathPattern, version));
                if (existFile.exists()) {
                    existFile.delete();
                }
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                connection.setRequestProperty("User-Agent", ApiClient.getInstance().userAgent);
                connection.setRequestProperty("EudicUserAgent", ApiClient.getInstance().userAgent);
                String authorization = null;
                try {
                    URI uri = new URI(url);
                    // If the url is not a valid URI, authorization stays null and is passed to
                    // setRequestProperty as is.
                    authorization = ApiClient.buildAuthHeader(uri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                connection.setRequestProperty("Authorization", authorization);
                connection.setRequestMethod("GET");
                connection.connect();
                int code = connection.getResponseCode();
                // Any status outside 200-299 returns null and ends in the failure toast.
                if (code < 200 || code >= 300) {
                    return null;
                }
                InputStream input = connection.getInputStream();
                int fileLength = connection.getContentLength();

                File file = ReciteCache.newFile(tempPath);
                // Missing parent directories are created before the file is opened for writing.
                if (!file.exists()) {
                    File parent = new File(file.getParent());
                    parent.mkdirs();
                    file.createNewFile();
                }
                float total = 0;
                byte[] buffer = new byte[1024];
                int read;
                FileOutputStream os = new FileOutputStream(file);
                try {
                    while ((read = (input.read(buffer))) != -1) {
                        os.write(buffer, 0, read);
                        os.flush();
                        // Cancellation is checked after each chunk of up to 1024 bytes. Returning
                        // null here leaves the partial file for onCancelled to delete.
                        if (isCancelled()) {
                            return null;
                        }
                        total += read;
                        // total is a float so the division keeps fractions: 51,200 of 204,800
                        // bytes gives 0.25 * 100 = 25.0.
                        publishProgress(total / fileLength * 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // The finally block closes both streams on every exit, including the cancel
                    // and error returns.
                    os.close();
                    input.close();
                }
                // the download goes to a temporary file that is renamed once complete
                File temp = new File(tempPath);
                File targetFile = new File(String.format(ReciteCache.apkPathPattern, version));
                // The completed temp file is moved to the versioned name, and that path is
                // returned for installation.
                temp.renameTo(targetFile);
                return targetFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String path) {
            // After a cancel the dialog has already been dismissed by cancellation, so nothing is
            // shown.
            if (isCancelled()) {
                return;
            }
            downloadDialog.dismiss();
            if (path != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The APK MIME type routes the intent to the system package installer.
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            } else {
                ToastHelper.showErrorToast(activity, activity.getString(R.string.toast_download_apk_fail));
            }
        }
    }

}
