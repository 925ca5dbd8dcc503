/*
 * Sends HTTP GET requests to the server through three clients: a shared loopj AsyncHttpClient,
 * Apache DefaultHttpClient instances built per call, and HttpURLConnection. Each request URL is
 * first mapped by ApiClient.serverUrl. An Authorization header from ApiClient.buildAuthHeader is
 * added everywhere except isFileUpToDate and downloadFile without withRefer. The static
 * currentRequest handle is cancelled through configureClient before sendAsync issues the next
 * async request. The instance field currentGet lets cancelCurrent, or the next download, abort a
 * running download. Several methods read JniApi.appcontext, so JniApi.init must run first.
 */
package com.altatro.dict.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.altatro.dict.util.localhttpcache.entities.HttpCacheEntity;
import com.altatro.dict.util.localhttpcache.store.HttpCacheDao;
import com.altatro.recite.R;
import com.altatro.recite.app.ApiClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class HttpHelper.
 */
@SuppressWarnings("deprecation")
public final class HttpHelper {

    /** The instance. */
    private static HttpHelper instance;

    /**
     * Shared by every sendAsync call and created lazily by getClient; headers added in sendAsync
     * stay on this client for later requests.
     */
    private static AsyncHttpClient client;

    /**
     * Handle of the last async request, passed to configureClient so the next call can cancel it
     * if it is still running; null until the first request.
     */
    private static RequestHandle currentRequest;

    /**
     * Copied once from ApiClient in the constructor; because getInstance caches the instance, a
     * later change to ApiClient's value is not picked up.
     */
    private String userAgent = "";

    /**
     * Instantiates a new http helper.
     */
    public HttpHelper() {
        userAgent = ApiClient.getInstance().userAgent;
    }

    /**
     * Gets the single instance of HttpHelper.
     *
     * @return single instance of HttpHelper
     */
    public static HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * Gets the version name.
     *
     * @return the version name
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            // Any failure, including a null appcontext before JniApi.init, is printed and yields
            // the empty string.
            versionName = JniApi.appcontext.getPackageManager().getPackageInfo(
                    JniApi.appcontext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /** The current get. */
    private HttpGet currentGet;

    /**
     * Cancel current.
     */
    public final void cancelCurrent() {
        // Aborts only the download started by downloadFile on this instance; async requests and
        // the other synchronous requests are unaffected.
        if (currentGet != null) {
            currentGet.abort();
        }
    }

    /**
     * Put cache.数据库缓存
     *
     * @param url  the url
     * @param data the data
     */
    public static void putCache(String url, String data) {
        try {
            // Failures in the DAO are printed and swallowed, so a lost cache write never reaches
            // the caller.
            HttpCacheDao.save(new HttpCacheEntity(url, data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the cache.
     *
     * @param url the url
     * @return the cache
     */
    public static String getCache(String url) {
        String data = null;
        try {
            // Returns null when the lookup throws; otherwise returns whatever HttpCacheDao gives
            // back.
            data = HttpCacheDao.getJsonByUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取共享的异步请求客户端.
     *
     * @return the client
     */
    public static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    /**
     * Send async.
     *
     * @param absoluteUrl the absolute url
     * @param requestBody the request body
     * @param callback    the callback
     */
    public static void sendAsync(String absoluteUrl, RequestParams requestBody,
                                 AsyncHttpResponseHandler callback) {
        try {
            AsyncHttpClient mClient = getClient();

            // Cancels the previous request first; on the very first call currentRequest is null,
            // so configureClient returns false and nothing is cancelled.
            configureClient(mClient, JniApi.appcontext, currentRequest);
            // The auth header is built from the URL as passed in, while the request itself goes to
            // the address produced by serverUrl.
            mClient.addHeader("Authorization", buildAuthHeader(new URI(absoluteUrl)));
            mClient.addHeader("User-Agent", getInstance().userAgent);
            mClient.addHeader("EudicUserAgent", getInstance().userAgent);
            // Stores the new handle so that the next sendAsync, initSession or restoreSession can
            // cancel it.
            currentRequest = mClient
                    .get(null, ApiClient.serverUrl(absoluteUrl), null, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inits the session.
     */
    public static void initSession() {
        try {
            // Cancels any outstanding async request without issuing a new one; restoreSession
            // makes the same call.
            configureClient(getClient(), JniApi.appcontext, currentRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置客户端在该 context 下的请求，并处理上一次的请求.
     *
     * @param aqClient    the client
     * @param context     the context
     * @param httpRequest the last request
     * @return true, if successful
     */
    public static boolean configureClient(AsyncHttpClient aqClient, Context context,
                                          RequestHandle httpRequest) {
        boolean successful = true;

        // All three arguments must be non-null; otherwise nothing is cancelled and false is
        // returned, which is also the result before any request has been made.
        if (aqClient != null && context != null && httpRequest != null) {
            try {
                // Cancels every request the client ties to this context, interrupting running
                // ones, then cancels the given handle on its own if it is still pending.
                aqClient.cancelRequests(context, true);
                if (!httpRequest.isFinished() && !httpRequest.isCancelled()) {
                    httpRequest.cancel(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                successful = false;
            }
        } else {
            successful = false;
        }

        return successful;
    }

    public static void restoreSession() {
        try {
            configureClient(getClient(), JniApi.appcontext, currentRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建一个Client，需调用者自行管理（释放）。
     */
    public static DefaultHttpClient createHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        return new DefaultHttpClient(httpParameters);
    }

    /**
     * Creates new HttpGet with the authorization header and the
     * User-Agent string
     *
     * @param url The url to target
     * @return The new HttpGet
     */
    public static HttpGet createAuthGet(String url) {
        // The header is signed over the URI after serverUrl has mapped it.
        HttpGet request = new HttpGet(ApiClient.serverUrl(url));
        request.setHeader("Authorization", buildAuthHeader(request.getURI()));
        request.setHeader("User-Agent", getInstance().userAgent);
        request.setHeader("EudicUserAgent", getInstance().userAgent);

        return request;
    }

    /**
     * 同步请求字符串
     *
     * @param url
     */
    public static String fetchString(String url) {

        String data = null;
        try {
            // Builds a new client for each call. Only HTTP 200 yields a body; any other status, or
            // any exception, gives null.
            HttpGet request = new HttpGet(ApiClient.serverUrl(url));
            request.setHeader("Authorization", buildAuthHeader(request.getURI()));
            request.setHeader("User-Agent", getInstance().userAgent);
            request.setHeader("EudicUserAgent", getInstance().userAgent);

            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpResponse response = httpClient.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // When the response declares no charset, EntityUtils decodes as ISO-8859-1,
                // whereas executeRequest defaults to UTF-8.
                data = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;

    }

    /**
     * Fetch text.
     *
     * @param url the url
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final String fetchText(String url) throws IOException {
        return openUrlText(url, null, null, true);

    }

    public final String openUrlText(String url, String postData,
                                    String referer, boolean auth) throws IOException {
        String data = null;

        HttpURLConnection connection = null;
        URL u = new URL(ApiClient.serverUrl(url));

        connection = (HttpURLConnection) u.openConnection();

        // Because gzip is requested explicitly, this method decompresses the body itself when the
        // server reports gzip encoding.
        connection.setRequestProperty("Accept-Encoding", "gzip");

        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("EudicUserAgent", userAgent);
        String authHeader = null;
        try {
            // A URISyntaxException is printed and leaves authHeader null.
            authHeader = buildAuthHeader(new URI(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        connection.setRequestProperty("Authorization", authHeader);
        connection.setRequestMethod("GET");
        connection.connect();

        // getResponseCode blocks until the status line and headers arrive. The code is discarded,
        // so a 4xx or 5xx status shows up as an IOException when getInputStream is called.
        checkResponse(connection);

        InputStream inputStream = null;
        if (!TextUtils.isEmpty(connection.getContentEncoding())) {
            // Matches any encoding name that contains gzip, ignoring case, such as "GZIP" or
            // "x-gzip".
            String inputEncoding = connection.getContentEncoding().toLowerCase();
            if (!TextUtils.isEmpty(inputEncoding)
                    && inputEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(connection.getInputStream());
            }
        }

        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        try {
            data = readStream(inputStream);
        } finally {
            // The stream and the connection are released even when reading fails.
            inputStream.close();
            connection.disconnect();
        }

        return data;
    }

    /**
     * Download a file.
     *
     * @param url       the url
     * @param localFile the local file
     * @param withRefer whether to send the authorization header
     * @return the output file path, or null on failure
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final String downloadFile(String url, File localFile, boolean withRefer)
            throws IOException {
        String outpath = null;
        // Only one download per instance runs at a time: starting a new one aborts the previous
        // GET.
        if (currentGet != null) {
            currentGet.abort();
        }
        currentGet = new HttpGet(ApiClient.serverUrl(url));
        currentGet.setHeader("User-Agent", userAgent);
        currentGet.setHeader("EudicUserAgent", userAgent);
        if (withRefer) {
            String authHeader = null;
            try {
                authHeader = buildAuthHeader(new URI(url));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            currentGet.setHeader("Authorization", authHeader);
        }

        HttpParams httpParameters = new BasicHttpParams();

        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpResponse response;

        response = httpClient.execute(currentGet);
        int responseStatus = response.getStatusLine().getStatusCode();

        if (responseStatus == HttpStatus.SC_OK) {

            // The body goes to a sibling .tmp file first, so /data/a.db is written as
            // /data/a.db.tmp, and an interrupted transfer does not replace the existing file.
            String tempPath = localFile.getAbsolutePath() + ".tmp";
            File tmpfile = new File(tempPath);

            tmpfile.getParentFile().mkdirs();
            tmpfile.createNewFile();

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
            response.getEntity().writeTo(bos);
            bos.close();

            // Bodies of 100 bytes or fewer count as invalid: an 80-byte response deletes the temp
            // file and returns null, leaving localFile untouched.
            if (tmpfile.length() > 100) {
                localFile.delete();
                tmpfile.renameTo(localFile);
                outpath = localFile.getAbsolutePath();
            } else {
                // size <= 100 bytes , invalid file
                tmpfile.delete();// 删除无效文件
            }

        }

        // Null for any non-200 status; network errors propagate as IOException.
        return outpath;

    }

    /**
     * Write stream to file.
     *
     * @param stream the stream
     * @param path   the path
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static String writeStreamToFile(InputStream stream, String path) throws IOException {

        File localFile = new File(path);

        // Creates missing parent directories and the file; any existing content is then truncated
        // by FileOutputStream.
        if (!localFile.exists()) {
            // non-exist
            File parent = new File(localFile.getParent());
            parent.mkdirs();
            localFile.createNewFile();
        }

        FileOutputStream os = new FileOutputStream(localFile);

        try {
            byte[] buffer = new byte[1024];
            int readCount;
            // Copies 1024 bytes at a time and flushes after each chunk. A failed copy returns ""
            // instead of the path, so callers must test the result rather than catch an exception.
            while ((readCount = stream.read(buffer)) != -1) {

                os.write(buffer, 0, readCount);
                os.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = "";
        } finally {

            // Both streams are closed here, so the caller must not reuse the stream it passed in.
            os.close();
            stream.close();
        }

        return path;
    }

    /**
     * Read stream.
     *
     * @param stream the stream
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static String readStream(InputStream stream) throws IOException {

        // Decodes with the platform default charset and drops line terminators: a body "a\nb"
        // comes back as "ab".
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                stream));
        String line = "";
        StringBuilder total = new StringBuilder();


        // Read response until the end
        while ((line = bufferedReader.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total.toString();
    }

    /**
     * Check response.
     *
     * @param connection the connection
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static void checkResponse(HttpURLConnection connection) throws IOException {

        connection.getResponseCode();

    }

    public static String getWithRetry(String URL) throws Exception {

        HttpGet request = new HttpGet(ApiClient.serverUrl(URL));
        // Exceptions raised while building the request propagate to the caller; failures while
        // executing it are caught below.
        request.setHeader("Authorization", buildAuthHeader(new URI(URL)));

        try {
            return executeRequest(request);
        } catch (SocketException e) {
            try {
                return executeRequest(request);
            } catch (Exception ex) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String executeRequest(HttpRequestBase request) throws Exception {

        String data = null;

        // Zero automatic retries at the HttpClient level; getWithRetry does its own single retry.
        DefaultHttpRequestRetryHandler defaultHttpRequestRetryHandler = new DefaultHttpRequestRetryHandler(0, false);


        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Each call gets its own connection manager, which is shut down in finally, so no
        // connection outlives the call.
        ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(conMgr, params);

        client.setHttpRequestRetryHandler(defaultHttpRequestRetryHandler);

        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            // Any 2xx status returns the body, decoded as UTF-8 when no charset is declared, or ""
            // when there is no entity. Other statuses read and discard the body, then return null.
            if (statusCode > 199 && statusCode < 300) {

                data = (entity == null ? "" : EntityUtils.toString(entity, "UTF-8"));

            } else {
                EntityUtils.toString(entity, "UTF-8");

            }
        } finally {
            conMgr.shutdown();
        }

        return data;
    }

    /**
     * Builds the auth header.
     *
     * @return the string, or null if the JSON could not be built
     */
    public static String buildAuthHeader(URI uri) {
        // Delegates entirely to ApiClient, so every request built here signs the same way.
        return ApiClient.buildAuthHeader(uri);
    }


    /**
     * With SDK_INT 23, for example, the result is "System Version:23; Model:" followed by
     * Build.MODEL.
     */
    public static String getSystemInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("System Version:");
        stringBuilder.append(Build.VERSION.SDK_INT).append("; ");
        stringBuilder.append("Model:").append(Build.MODEL);
        return stringBuilder.toString();
    }

    public static boolean isFileUpToDate(String urlString, File localFile) {
        //Check if remote File has changed
        URL displayUrl = null;
        try {
            displayUrl = new URL(ApiClient.serverUrl(urlString));
            HttpURLConnection connection = (HttpURLConnection) displayUrl.openConnection();
            connection.connect();
            // getContentLength is -1 when the server sends no length, and then any non-empty local
            // file counts as current.
            int newFileSize = connection.getContentLength();
            if(newFileSize <= 0 && localFile.length() > 0)
                return true;
            // Otherwise the sizes must match exactly: remote 2048 with local 2048 gives true,
            // while local 1000 gives false. Any exception gives false.
            if (localFile.exists() && localFile.length() == newFileSize && newFileSize > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
