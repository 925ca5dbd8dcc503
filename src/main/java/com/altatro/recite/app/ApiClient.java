/*
 * Sends HTTP requests to a server and returns, saves or unzips what comes back, using
 * HttpURLConnection for some calls and an Apache HttpClient for others. Every request url first
 * goes through serverUrl, which can move it to a host set in a system property. Where an auth
 * header is added, buildAuthHeader signs the url as the caller wrote it, so that move leaves the
 * signature unchanged. Calls share one lazily created instance whose userAgent is built once from
 * the app key, version name and device id. File downloads are written to path plus "_tmp" and only
 * then renamed or unzipped into place.
 */
package com.altatro.recite.app;

import android.provider.Settings;

import com.altatro.dict.util.HttpHelper;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private static final int timeoutSeconds = 60;

    /**
     * Built once by the constructor and sent both as User-Agent and as the second agent header on
     * the requests that set headers.
     */
    public String userAgent;

    private static ApiClient instance;

    /**
     * The first call runs the constructor, which reads JniApi.appcontext, so the app context must
     * be set before this is called.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * With the system property recite.server set (e.g. http://127.0.0.1:8080), an http or https
     * url gets its scheme and host replaced by it; unset, the url is returned as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("recite.server");
        if (server == null || server.length() == 0 || url == null || !url.matches("(?is)https?://.*"))
            return url;
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    private static String authHeaderName = "Authorization";

    public ApiClient() {
        userAgent = "";
        String android_id = Settings.Secure
                .getString(JniApi.appcontext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

        // The value has slashes at both ends: app key "k", version "1.2" and id "abc" give
        // "/k/1.2/abc/". If getVersionName fails it returns "", and the value becomes "/k//abc/".
        userAgent = String.format("/%1$s/%2$s/%3$s/",
                JniApi.appcontext.getString(R.string.app_key),
                getVersionName(), android_id);
    }

    /**
     * Runs a GET and returns the body with line breaks removed. Any status outside 200–299 makes
     * checkResponse throw instead.
     */
    public final String fetchString(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(urlString))
                .openConnection();
        connection.setRequestProperty("User-Agent", this.userAgent);
        connection.setRequestProperty("EudicUserAgent", this.userAgent);
        String headervalue = null;
        try {
            // The signature covers the original url, not the one serverUrl produced. If the url
            // cannot be parsed as a URI, headervalue stays null.
            headervalue = ApiClient.buildAuthHeader(new URI(urlString));
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        connection.setRequestProperty(authHeaderName, headervalue);
        connection.setRequestMethod("GET");
        // A failed connect is only printed here; checkResponse then calls getResponseCode, which
        // tries the connection again and throws if it still fails.
        try {
            connection.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        checkResponse(connection);
        return readStream(connection.getInputStream());
    }

    /**
     * Reports only through the callback. onError gets 1 for status 402, 2 for 401, 4 when
     * cancelled after the last chunk, and 5 for any other status or failure. A cancel during the
     * read calls onCancel and then no other callback.
     */
    public final void downloadFile(String urlString, String path,
            boolean unzip, DownloadCallback callback) {
        boolean success = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    serverUrl(urlString)).openConnection();
            connection.setRequestProperty("User-Agent", this.userAgent);
            // Asks for an uncompressed body so that Content-Length matches the bytes saved and
            // progress percentages add up.
            connection.setRequestProperty("Accept-Encoding", "identity");

            connection.setRequestProperty("EudicUserAgent", this.userAgent);
            String headervalue = null;
            try {
                headervalue = ApiClient.buildAuthHeader(new URI(urlString));
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }
            connection.setRequestProperty(authHeaderName, headervalue);
            connection.setRequestMethod("GET");
            // Connect timeout of 10 s and read timeout of 30 s. The other HttpURLConnection calls
            // here leave the defaults.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.connect();

            final int status = connection.getResponseCode();
            if (status == 200) {
                if (path == null) {
                    // 没有保存路径时直接回调成功
                    if (callback != null)
                        callback.onSuccess();
                    return;
                }
                // getContentLength returns -1 when the length is unknown. A 10 MB guess then keeps
                // the progress division positive, so a 5 MB file of unknown length reports at most
                // 50.
                int total = connection.getContentLength();
                if (total <= 0) {
                    total = 1024 * 1024 * 10; // 设置默认最大文件为 10M
                }
                InputStream input = connection.getInputStream();
                try { // 创建目录
                    // A path with no '/' makes substring throw. That is caught and printed, and
                    // the download carries on.
                    String parentDir = path.substring(0, path.lastIndexOf("/"));
                    File parentDirFile = new File(parentDir);
                    if (!parentDirFile.exists()) {
                        ReciteCache.ensureDirectory(parentDir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Data goes to a temporary sibling file, so a partial download never sits at the
                // final path.
                File file_tmp = ReciteCache.newFile(path + "_tmp");

                if (file_tmp.exists()) {
                    file_tmp.delete();
                    new File(file_tmp.getParent()).mkdirs();
                    file_tmp.createNewFile();
                }
                FileOutputStream output = new FileOutputStream(file_tmp);

                try {
                    byte data[] = new byte[1024 * 10];
                    int count;
                    double sum = 0;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        output.flush();
                        sum += count;
                        if (callback != null) {
                            // sum is a double, so the division is not integer division: 3 MB read
                            // of 10 MB gives 30.
                            callback.onProgress((int) (sum / total * 100));
                            // Checked after each 10 KB chunk. The early return still runs the
                            // finally block that closes both streams, and it leaves the temp file
                            // on disk.
                            if (callback.isCancelled()) {
                                callback.onCancel();
                                return;
                            }
                        }
                    }
                    // 读完时已被取消，则不再保存文件
                    if (callback != null && callback.isCancelled()) {
                        callback.onError(4);
                        return;
                    }
                    success = true;
                } catch (Exception ex) {
                    // The temp file is kept, and the final block reports onError(5).
                    success = false; // 下载出错
                } finally {
                    output.close();
                    input.close();
                }
                if (success) {
                    if (unzip) {
                        // With unzip set, the result of JniApi.unZipFile decides success, and the
                        // temp file is deleted whether or not it worked.
                        success = JniApi
                                .unZipFile(file_tmp.getPath(), path, false, "");
                        file_tmp.delete();
                    } else
                        file_tmp.renameTo(new File(path));
                }
            } else if (status == 401) {
                if (callback != null)
                    callback.onError(2);
                return;
            } else if (status == 402) {
                if (callback != null)
                    callback.onError(1);
                return;
            }
        } catch (Exception ex) {
            success = false;
        }
        if (callback != null) {
            if (success)
                callback.onSuccess();
            else {
                callback.onError(5);
            }
        }

    }

    /**
     * Runs a GET, throws on a status outside 200–299, and otherwise returns the path from
     * saveStreamToFile, or "" if copying failed.
     */
    public final String fetchToFile(String urlString, String path)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(urlString))
                .openConnection();
        conn.setRequestProperty("User-Agent", this.userAgent);
        conn.setRequestProperty("EudicUserAgent", this.userAgent);
        String headervalue = null;
        try {
            headervalue = ApiClient.buildAuthHeader(new URI(urlString));
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        conn.setRequestProperty(authHeaderName, headervalue);
        conn.setRequestMethod("GET");
        conn.connect();
        checkResponse(conn);
        InputStream inputStream = conn.getInputStream();
        return saveStreamToFile(inputStream, path);
    }

    public final String postBody(String urlString, String body,
            String contentType, boolean debugRequest) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(urlString))
                .openConnection();

        conn.setRequestProperty("User-Agent", this.userAgent);
        conn.setRequestProperty("EudicUserAgent", this.userAgent);
        conn.setRequestProperty("Content-Type", contentType);
        String headervalue = null;
        try {
            headervalue = ApiClient.buildAuthHeader(new URI(urlString));
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        conn.setRequestProperty(authHeaderName, headervalue);

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The body is written after connect(), and checkResponse reads the status only after the
        // stream is closed.
        conn.connect();

        if (body != null) {
            OutputStream out = conn.getOutputStream();
            // getBytes() uses the platform default charset, which on Android is UTF-8, whatever
            // charset contentType names.
            byte[] bytes = body.getBytes();
            out.write(bytes);
            out.flush();
            out.close();
        }

        checkResponse(conn);
        return readStream(conn.getInputStream());
    }

    /**
     * Uses a fresh HttpClient without the auth or user-agent headers that createPost adds. Returns
     * the joined body only for status 200, and null for other statuses or any exception.
     */
    public final String postForm(String url, List<NameValuePair> nameValuePairs) {
        String s = null;
        try {
            HttpClient httpClient = ApiClient.createHttpClient();
            HttpPost httppost = new HttpPost(serverUrl(url));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputstream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputstream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // The body is read in full before the status is checked, so the entity is consumed on
            // every path that gets this far.
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                s = sb.toString();
            }
            return s;
        } catch (Exception e) { // 出现异常，断网，服务器错误等等。
            e.printStackTrace();
        }
        return s;
    }

    public final boolean postFormSucceeds(String url,
            List<NameValuePair> nameValuePairs) {
        try {
            HttpClient httpClient = ApiClient.createHttpClient();
            HttpPost httppost = createPost(url);
            // A null or empty list sends the POST with no entity.
            if (CollectionUtils.isNotEmpty(nameValuePairs))
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httppost);

            int code = response.getStatusLine().getStatusCode();
            // The client and its connection manager are this call's own.
            httpClient.getConnectionManager().shutdown();
            if (code == HttpStatus.SC_OK) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the raw response, or null on IOException; the caller must read or consume its
     * entity.
     */
    public final HttpResponse postFormForResponse(String url,
            List<NameValuePair> nameValuePairs) {
        HttpResponse response = null;
        try {
            HttpClient httpClient = ApiClient.createHttpClient();
            HttpPost httppost = createPost(url);
            if (CollectionUtils.isNotEmpty(nameValuePairs))
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(httppost);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 获得 url 输出的HttpResponse。
     */
    public final HttpResponse getResponse(String url) {
        // Null when execute throws an IOException.
        HttpResponse response = null;
        try {
            HttpClient httpClient = ApiClient.createHttpClient();
            HttpGet httpGet = createGet(url);
            response = httpClient.execute(httpGet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public final boolean isUrlReachable(String url) {
        HttpResponse response = getResponse(url);
        // createHttpClient turns redirects off, so a 3xx answer counts as unreachable here, as
        // does any status other than 200.
        if (response != null
                && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks to path plus "_tmp", then puts that file in place of any existing file
     * at path. Returns "" on a copy error, leaving the temp file behind, and returns path
     * otherwise.
     */
    private static String saveStreamToFile(InputStream input, String path)
            throws IOException {
        try {
            // 创建目录
            String parentDir = path.substring(0, path.lastIndexOf("/"));
            File parentDirFile = new File(parentDir);
            if (!parentDirFile.exists()) {
                ReciteCache.ensureDirectory(parentDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file_tmp = ReciteCache.newFile(path + "_tmp");

        if (file_tmp.exists()) {
            // The old temp file is removed and an empty one is made, creating its parent folder if
            // needed.
            file_tmp.delete();
            new File(file_tmp.getParent()).mkdirs();
            file_tmp.createNewFile();
        }
        File file = ReciteCache.newFile(path);
        FileOutputStream output = new FileOutputStream(file_tmp);
        try {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            output.close();
            input.close();
        }

        // The previous file at path is removed before the temp file takes its name.
        if (file.exists()) {
            file.delete();
        }
        file_tmp.renameTo(file);
        return path;
    }

    /**
     * readLine drops line terminators, so a body "a\nb" comes back as "ab". Bytes are decoded with
     * the default charset.
     */
    private static String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    private static void checkResponse(HttpURLConnection connection)
            throws IOException {
        int responseCode = connection.getResponseCode();
        // Only 200–299 pass. Any other code reads the error body and tries to parse it as
        // Envelope, ignoring any failure, including a null error stream.
        if (responseCode < HttpURLConnection.HTTP_OK
                || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            String error = null;

            try {
                String response = readStream(connection.getErrorStream());
                new com.google.gson.Gson().fromJson(response, Envelope.class);
            } catch (Exception readStreamException) {
            }

            // For a 404 the message reads "Error response 404 Not Found for " followed by the
            // connection's URL.
            error = "Error response " + responseCode + " "
                    + connection.getResponseMessage() + " for "
                    + connection.getURL();

            throw new SyncException(error);
        }
    }

    /**
     * 返回一个已经添加 headers 的 httppost.
     */
    public final HttpPost createPost(String url) {
        // All three header calls share one try, so a url that fails URI parsing gets neither the
        // auth header nor the user-agent headers.
        HttpPost httppost = new HttpPost(serverUrl(url));
        try {
            httppost.setHeader(authHeaderName,
                    ApiClient.buildAuthHeader(new URI(url)));
            httppost.addHeader("User-Agent", userAgent);
            httppost.addHeader("EudicUserAgent", userAgent);
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        return httppost;
    }

    /**
     * 返回一个已经添加 headers 的 httpget.
     */
    public final HttpGet createGet(String url) {
        // As in createPost, a URI parse failure leaves the GET with none of the three headers.
        HttpGet httpget = new HttpGet(serverUrl(url));
        try {
            httpget.setHeader(authHeaderName,
                    ApiClient.buildAuthHeader(new URI(url)));
            httpget.addHeader("User-Agent", userAgent);
            httpget.addHeader("EudicUserAgent", userAgent);
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        return httpget;
    }

    /**
     * Returns an unconnected connection with the headers set; the caller picks the method and
     * connects. Returns null if the url cannot be opened.
     */
    public final HttpURLConnection openAuthorizedConnection(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setRequestProperty("User-Agent", this.userAgent);
            conn.setRequestProperty("EudicUserAgent", this.userAgent);

            String headervalue = null;
            try {
                headervalue = ApiClient.buildAuthHeader(new URI(url));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            conn.setRequestProperty(authHeaderName, headervalue);
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            conn = null;
        }
        return conn;
    }

    /**
     * 构建 http client 实例
     */
    public static HttpClient createHttpClient() {
        // Each call builds a new client with its own thread-safe connection manager, so nothing is
        // pooled between calls.
        org.apache.http.params.HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // 默认是 true。 是否SOCKET 有 “延迟” 的检查
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Both the connect timeout and the socket read timeout are 60000 ms, that is 60 s.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);// 禁用重定向

        // 设置支持的模式
        SchemeRegistry schReg = new SchemeRegistry();
        // Ports 80 and 443 are the defaults for urls with no explicit port.
        schReg.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // 创建 client connection manager。允许多个实例同时执行
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schReg);// 可以添加多线程的处理

        // 创建 client 实例
        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * 上传用户头像
     */
    public final boolean uploadAvatar(File file) {
        boolean uploadSuccess = false;
        String urlString = "https://api.wordbook.example/api/v3/user/avatar";
        // A plain DefaultHttpClient, so library defaults apply here rather than the settings in
        // createHttpClient.
        final HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl(urlString));
        httpPost.addHeader("User-Agent", userAgent);
        httpPost.addHeader("EudicUserAgent", userAgent);
        try {
            httpPost.setHeader(
                    authHeaderName,
                    ApiClient.buildAuthHeader(new URI(
                            "https://api.wordbook.example/api/v3/user/avatar")));
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            // 添加文件参数
            if (file.exists()) {
                // If the file is missing the multipart entity has no parts, and the request is
                // still sent.
                ContentBody cbFile = new FileBody(file);
                // "FileBody" is the form field name the server receives.
                entity.addPart("FileBody", cbFile);
            }

            httpPost.setEntity(entity);
            final HttpResponse response = client.execute(httpPost);
            final HttpEntity entityrsp = response.getEntity();

            final InputStream inputstream = entityrsp.getContent();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputstream));
            final StringBuilder sb = new StringBuilder();
            String line = null;

            // 读取返回的结果
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // Only 201 Created counts as success. The body is read to the end before this check.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                uploadSuccess = true;
            }
        } catch (IOException e) { // 出现异常，断网等等。
            e.printStackTrace();
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        return uploadSuccess;
    }

    public final boolean requestSucceeds(String url) {
        HttpGet httpget;
        try {
            httpget = new HttpGet(serverUrl(url));
            httpget.setHeader(authHeaderName,
                    ApiClient.buildAuthHeader(new URI(url)));
            httpget.addHeader("User-Agent", userAgent);
            httpget.addHeader("EudicUserAgent", userAgent);
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        String s = null;
        try {
            // One retry after the first failure; a second failure returns false.
            s = HttpHelper.executeRequest(httpget);
        } catch (Exception e) {
            try {
                s = HttpHelper.executeRequest(httpget);
            } catch (Exception ex) {
                return false;
            }
        }
        // Any non-null result counts as success.
        if (s != null)
            return true;
        else
            return false;
    }

    public static String getVersionName() {
        String versionName;
        try {
            versionName = JniApi.appcontext.getPackageManager().getPackageInfo(
                    JniApi.appcontext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // An empty version name comes back when the package lookup fails.
            versionName = "";
        }
        return versionName;
    }

    public static String buildAuthHeader(URI uri) {
        // org.json drops a key whose value is null, so a missing setting leaves it out of the JSON
        // rather than writing null.
        String userId = JniApi.getAppSetting("tool_auth_UserId");
        String token = JniApi.getAppSetting("tool_auth_AccessToken");
        JSONObject json = new JSONObject();
        String headerValue = null;
        try {
            json.put("userid", userId);
            json.put("token", token);
            String paramAndPath = uri.getPath();

            if (uri.getQuery() != null)
                paramAndPath += "?" + uri.getRawQuery();

            String urlSign = JniApi.h(paramAndPath);

            json.put("urlsign", urlSign);
            json.put("t", JniApi.webApiTimeStamp());

            String authHeader = json.toString();
            // The JSON text is turned into bytes with the default charset and then encoded, and
            // "QYN " is put in front. Null comes back if building the JSON throws.
            headerValue = "QYN "
                    + CryptoUtil.encode(authHeader.getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headerValue;
    }

    /**
     * Yields, for example, "System Version:30; Model:X".
     */
    public static String getSystemInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("System Version:");
        sb.append(android.os.Build.VERSION.SDK_INT);
        sb.append("; ");
        sb.append("Model:");
        sb.append(android.os.Build.MODEL);
        return sb.toString();
    }

    /**
     * 检查本地文件是否已完整下载。
     * "Accept-Encoding", "identity"告诉服务器不用压缩传输，这样返回的contentlength才和实际文件一致
     */
    public static boolean isFileComplete(String urlString, File saveFile) {
        try {
            // A length of zero or less means there was no usable Content-Length or the request
            // failed. Any non-empty local file then counts as complete.
            int contentLength = getContentLength(urlString);
            if (contentLength <= 0 && saveFile.length() > 0) {
                return true;
            } else if (saveFile.exists() && saveFile.length() == contentLength
                    && contentLength > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens a plain GET without auth or agent headers. It returns -1 when the server sends no
     * length and 0 when the request throws.
     */
    public static int getContentLength(String urlString) {
        int contentLength = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    serverUrl(urlString)).openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            contentLength = connection.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentLength;
    }

}
