/*
 * Plays synthesized speech for a piece of text. Each request becomes a task on a thread pool,
 * which either plays a cached mp3 from the temp folder or posts the text to a speech service,
 * saves the reply there and plays it with MediaPlayer. One shared instance holds the current
 * player, the in-flight request and the progress dialog. With immediate set, each new request
 * stops the previous one first; otherwise requests wait on a stack, and the completion, error and
 * failure paths call playNext to start the next one.
 */
package com.altatro.recite.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.text.TextUtils;

import com.altatro.dict.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class SpeechPlayer {
    private static final int MAX_RETRIES = 2;
    /**
     * Shared instance returned by getInstance; releaseAll clears it so the next call builds a new
     * player.
     */
    private static SpeechPlayer instance;
    /**
     * 线程池
     */
    private ExecutorService executor;

    private MediaPlayer player;
    /**
     * Holds tasks that wait while a sound plays when immediate is false; since it is a Stack,
     * playNext takes the most recently added task first.
     */
    private Stack<Runnable> pendingTasks;

    /**
     * 取消语音合成的标记
     */

    private boolean immediate = true;
    /**
     * 当前的请求，这样来允许取消正在下载的任务
     */
    private HttpPost speakRequest;
    /**
     * 进度条
     */
    ProgressDialog progressDialog;
    /**
     * 语音合成过程中的对窗口
     */
    Activity activity;

    /**
     * 初始化线程池和等待队列
     */
    public SpeechPlayer(Activity activity) {
        // Starts with a fresh pool and an empty wait stack; getInstance is the path that shares
        // one player across activities.
        this.activity = activity;
        createThreadPool();
        pendingTasks = new Stack<Runnable>();
    }

    /**
     * Creates the player on first use and rebinds it to the given activity on every call, so
     * dialogs and UI posts go to the activity that asked last.
     */
    public static SpeechPlayer getInstance(Activity activity) {
        if (instance == null) {
            instance = new SpeechPlayer(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public void createThreadPool() {
        int num = Runtime.getRuntime().availableProcessors();
        if (num < 0) {
            num = 1;
        }
        // Twice the processor count: with 4 cores the pool has 8 threads.
        executor = Executors.newFixedThreadPool(num << 1);
    }

    public void ensureExecutor() {
        // stop shuts the pool down, so this rebuilds it before a new task is submitted.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            createThreadPool();
        }
    }

    public void speak(String word, boolean showProgress) {
        // A marker anywhere in the word picks the voice, and the first five characters are dropped
        // from the text; any other word goes with no voice name, and speed is always "0".
        if (word.contains("_uk_")) {
            enqueueSpeech(word.substring(5), "en_uk_male", "0", null, showProgress);
        } else if (word.contains("_us_")) {
            enqueueSpeech(word.substring(5), "en_us_female", "0", null, showProgress);
        } else {
            enqueueSpeech(word, null, "0", null, showProgress);
        }
    }

    public void enqueueSpeech(final String text, final String voiceName, final String speed, final String langId, final boolean showProgress) {
        try {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    // The cache name depends on both text and voice, so the same word in another
                    // voice is fetched and stored separately.
                    final File temp = new File(LocalStorage.getTempPath(), buildCacheFileName(text, voiceName));
                    if (temp.exists()) {
                        try {
                            // Touching the file restarts its three-day age, so words played often
                            // survive cleanOldFiles.
                            temp.setLastModified(System.currentTimeMillis());
                            playFile(temp.getAbsolutePath());
                            return;
                        } catch (final Exception e) {
                            // A cached file that fails to play is removed, and the audio is
                            // fetched again below.
                            temp.delete();
                        }
                    }
                    fetchAudio(text, voiceName, speed, langId, showProgress);
                }
            };
            // 取消前面的工作
            if (immediate) {
                // stop also shuts the pool down and releases the player; ensureExecutor then
                // builds a new pool.
                stop();
            }
            ensureExecutor();
            if (immediate) {
                // In immediate mode the task runs at once, since the previous one was stopped
                // above.
                executor.execute(work);
            } else if (player == null) {
                player = new MediaPlayer();
                executor.execute(work);
            } else {
                // The task waits here until playNext pops it.
                pendingTasks.add(work);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner if asked, posts the text and, on a 200 reply with a body, saves and plays
     * it. A failed request or a reply without audio moves the queue on here; saveAudio moves it on
     * for its own failures.
     */
    private void fetchAudio(final String text, final String voiceName, final String speed, final String langId, final boolean showProgress) {
        try {
            // The dialog is built later on the UI thread; the fetch below goes on at once on the
            // pool thread without waiting for it.
            if (showProgress && activity != null) {
                activity.runOnUiThread(new ProgressDialogTask(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isGoing = true;
        try {
            if (speakRequest != null) {
                // Only one request is tracked in speakRequest, so a newer fetch cancels one still
                // running.
                speakRequest.abort();
            }
            HttpParams httpParameters = new BasicHttpParams();
            // Connect timeout is 3 s and read timeout 5 s; a timeout throws and ends in the catch
            // below as a failure.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            final HttpClient client = new DefaultHttpClient(httpParameters);
            List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
            postData.add(new BasicNameValuePair("txt", URLEncoder.encode(text)));
            postData.add(new BasicNameValuePair("voiceName", voiceName));
            postData.add(new BasicNameValuePair("speed", speed));
            // langid is sent only when it is non-empty.
            if (langId != null && langId.length() > 0) {
                postData.add(new BasicNameValuePair("langid", langId));
            }
            URI uri = null;
            // This fixed URI is what the Authorization header is built from, while the request
            // itself goes to the address ApiClient.serverUrl returns.
            uri = new java.net.URI("https://api.dictionary.example/api/v2/speech/Speak");
            speakRequest = new HttpPost(ApiClient.serverUrl("https://api.dictionary.example/api/v2/speech/Speak"));
            speakRequest.addHeader("Authorization", ApiClient.buildAuthHeader(uri));
            speakRequest.addHeader("User-Agent", ApiClient.getInstance().userAgent);
            speakRequest.setEntity(new UrlEncodedFormEntity(postData, "utf-8"));
            // Blocks this pool thread until the reply arrives or times out; stop can abort it from
            // another thread, which makes it throw.
            final HttpResponse response = client.execute(speakRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                // saveAudio plays nothing and leaves the queue as it is for empty data.
                isGoing = data != null && data.length > 0;
                if (isGoing) {
                    saveAudio(text, voiceName, data);
                }
            } else {
                isGoing = false;
            }
        } catch (Exception e) {
            isGoing = false;
        }
        // Cleared on every outcome, so a later fetch or stop does not abort a request that has
        // finished.
        speakRequest = null;
        if (!isGoing) {
            // Clears the busy marker, as saveAudio does for its own failures.
            player = null;
            playNext();
        }
        if (showProgress) {
            // On success this runs after saveAudio returns, by which time playback has started or
            // failed.
            dismissProgress();
        }
    }

    /**
     * Sends the same request as fetchAudio and handles the reply the same way, but shows no
     * spinner; a good reply is still saved and played through saveAudio, and a failure likewise
     * clears the player and moves the queue on.
     */
    public void downloadAudio(final String text, final String voiceName, final String speed, final String langId) {
        boolean isGoing = true;
        try {
            if (speakRequest != null) {
                speakRequest.abort();
            }
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            final HttpClient client = new DefaultHttpClient(httpParameters);
            List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
            postData.add(new BasicNameValuePair("txt", URLEncoder.encode(text)));
            postData.add(new BasicNameValuePair("voiceName", voiceName));
            postData.add(new BasicNameValuePair("speed", speed));
            if (langId != null && langId.length() > 0) {
                postData.add(new BasicNameValuePair("langid", langId));
            }
            URI uri = null;
            uri = new java.net.URI("https://api.dictionary.example/api/v2/speech/Speak");
            speakRequest = new HttpPost(ApiClient.serverUrl("https://api.dictionary.example/api/v2/speech/Speak"));
            speakRequest.addHeader("Authorization", ApiClient.buildAuthHeader(uri));
            speakRequest.addHeader("User-Agent", ApiClient.getInstance().userAgent);
            speakRequest.setEntity(new UrlEncodedFormEntity(postData, "utf-8"));
            final HttpResponse response = client.execute(speakRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                // saveAudio plays nothing and leaves the queue as it is for empty data.
                isGoing = data != null && data.length > 0;
                if (isGoing) {
                    saveAudio(text, voiceName, data);
                }
            } else {
                isGoing = false;
            }

        } catch (Exception e) {
            isGoing = false;
        }
        speakRequest = null;
        if (!isGoing) {
            //播放下一个
            player = null;
            playNext();
        }
    }

    /**
     * Writes the bytes to the cache file that enqueueSpeech looks for, then plays it, returning
     * true only when both succeed; empty data returns false with no other effect.
     */
    public boolean saveAudio(String text, String voiceName, byte[] data) {

        boolean result = false;
        if (data.length > 0) {
            String path = null;
            try {
                File temp = new File(LocalStorage.getTempPath(), buildCacheFileName(text, voiceName));
                path = temp.getAbsolutePath();
                FileOutputStream output = new FileOutputStream(temp);
                output.write(data, 0, data.length);
                output.flush();
                output.close();
                playFile(path);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                // path is set as soon as the file name is known, so a failure while writing or
                // playing removes the partial or unplayable file.
                if (!TextUtils.isEmpty(path)) {
                    new File(path).delete();
                }
                // Clears the busy marker and starts the next waiting task.
                player = null;
                playNext();
            }
        }

        return result;
    }

    private static String buildCacheFileName(String text, String voiceName) {
        // The name is the decimal String.hashCode of the text, or of text plus voice when a voice
        // is given, which can be negative, followed by .mp3.
        return TextUtils.isEmpty(voiceName) ? String.valueOf(text.hashCode()) + ".mp3" : String.valueOf((text + voiceName).hashCode()) + ".mp3";
    }

    public void playFile(String path) throws Exception {
        // Replaces the player field; in queued mode this swaps the placeholder set by
        // enqueueSpeech for the real player.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(completionListener);
        player.setDataSource(path);
        player.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false lets MediaPlayer go on to call the completion listener as well.
                playNext();
                return false;
            }
        });
        // prepare loads the file synchronously on the calling pool thread; a bad file throws to
        // the caller, which then deletes it.
        player.prepare();
        player.start();
    }

    /**
     * Runs when playback ends; the null check skips a player that stop has already released.
     */
    OnCompletionListener completionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (player != null) {
                player.release();
                player = null;
                playNext();
            }
        }
    };

    public void stop() {

        try {
            if (executor != null) {
                executor.shutdown();
                try {
                    // A zero wait returns at once, so any task still running is interrupted
                    // through shutdownNow.
                    if (!executor.awaitTermination(0L, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            if (speakRequest != null) {
                // Aborting makes the blocked execute call throw, so the fetching thread takes its
                // failure path.
                speakRequest.abort();
            }
            // Waiting tasks in pendingTasks are left on the stack.
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
            dismissProgress();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    /**
     * Hands the newest waiting task to the pool; with nothing waiting it does nothing, and a
     * rejected submit is only printed.
     */
    public void playNext() {
        try {
            if (pendingTasks == null || pendingTasks.size() == 0) {
                return;
            }
            executor.execute(pendingTasks.pop());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the same dialog task that fetchAudio uses when showProgress is set.
     */
    public void showProgress() {
        try {
            if (activity != null) {
                activity.runOnUiThread(new ProgressDialogTask(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread like the show task, so it runs after a show posted earlier; clearing
     * the field makes a second call do nothing.
     */
    public void dismissProgress() {
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } catch (final Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除3天以前的缓存文件
     */
    public static void cleanOldFiles() {
        try {
            File dir = new File(LocalStorage.getTempPath());
            if (dir.exists()) {
                File files[] = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Each file is checked in its own try, so one failure does not stop the loop
                    // over the rest.
                    try {
                        // 3*24*60*60*1000 is 259,200,000 ms, which fits in an int; only .mp3 files
                        // at least that old are deleted.
                        if (!TextUtils.isEmpty(files[i].getName()) && files[i].getName().endsWith(".mp3") && System.currentTimeMillis() - files[i].lastModified() >= 3 * 24 * 60 * 60 * 1000) {
                            files[i].delete();
                        }
                    } catch (Exception ex) {
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 释放各种资源，并在后台清除3天以前的缓存文件
     */

    public void releaseAll() {
        // stop ends playback and the pool first; clearing instance makes the next getInstance
        // build a new player.
        stop();
        instance = null;
        // Runs the same cleanup as cleanOldFiles on a new thread, so the caller is not held up by
        // the directory scan.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    File dir = new File(LocalStorage.getTempPath());
                    if (dir.exists()) {
                        File files[] = dir.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(files[i].getName()) && files[i].getName().endsWith(".mp3") && System.currentTimeMillis() - files[i].lastModified() >= 3 * 24 * 60 * 60 * 1000) {
                                    files[i].delete();
                                }
                            } catch (Exception ex) {
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

}
