/*
 * Wraps each server call the recite app makes as a static method. Each method builds a URL, form
 * or JSON body, sends it through the shared ApiClient singleton and turns the reply into a simple
 * result: a raw string, a boolean or an int code. Most methods catch their exceptions and report
 * failure through that result instead of throwing. Account calls pass the reply to saveLoginInfo,
 * which writes the user id, token and profile into app settings. Coin and check-in calls write
 * gold and sign-day totals into PreferenceStore, and GoldManager calls addUserCoin from an
 * AsyncTask's background method.
 */
package com.altatro.recite.support;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.DownloadCallback;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.entities.CustomizeDiffItem;
import com.altatro.recite.support.entities.LoginResponse;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 背单词网络接口
 */
public final class ReciteApi {

    /**
     * Skips the network when the book's directory already exists and example sentences aren't
     * requested, reporting success at once through the callback. Otherwise the zipped word list is
     * downloaded into that directory. If the download call throws, the exception is only printed
     * and this method calls no callback method.
     */
    public static void downloadWords(final String bookid, final boolean includeWordExamples, final DownloadCallback callback) {
        try {

            final String url = String.format("http://api.reciteapp.example/api/v2/studyword/getwords?bookid=%s&iszip=true", bookid);

            if (ReciteCache.hasBookDir(bookid) && !includeWordExamples) {
                callback.onSuccess();
            } else {
                final String bookDir = ReciteCache.getBookDir(bookid);
                ApiClient.getInstance().downloadFile(url, bookDir, true, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the version records of one book and returns the updatedtime field of the
     * first record as text. An empty array, a reply that isn't a JSON array or a request failure
     * all end in the catch and yield null.
     */
    public static String getUpdatedTime(final String bookid, final String versionKey) {

        String configResult = null;
        try {
            final String url = String.format("http://api.reciteapp.example/api/v2/studyword/getversions?id=%1$s&type=%2$s&iszip=true", bookid, versionKey);

            final String versions = ApiClient.getInstance().fetchString(url);
            final JSONArray jArray = new JSONArray(versions);

            final JSONObject jsonobject = jArray.getJSONObject(0);
            configResult = jsonobject.get("updatedtime").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return configResult;
    }


    /**
     * Unlike downloadWords, this URL-encodes the book id as UTF-8, does no local cache check and
     * gives ApiClient no target directory and false for its flag.
     */
    public static void downloadWordsByBook(final String bookid, final DownloadCallback callback) {
        try {
            final String url = String.format("http://api.reciteapp.example/api/v2/studyword/getwords?bookid=%s&iszip=true", URLEncoder.encode(bookid,"utf-8"));

            ApiClient.getInstance().downloadFile(url, null, false, callback) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean sendFeedback(final String feedbackId, final String bookId, final String word, final String
            randomIds, final String type, final String content) {
        // randomIds is optional and becomes an empty query value when null or empty, while word
        // and content are always encoded and so must not be null.
        String ids = "";
        if (!TextUtils.isEmpty(randomIds))
            ids = URLEncoder.encode(randomIds);
        final String url = String.format("http://api.reciteapp.example/api/v2/studyword/feedback?wordId=%s&bookId=%s&word=%s&randomIds=%s&type=%s&reason=%s", feedbackId, bookId, URLEncoder.encode(word), ids, type, URLEncoder.encode(content));

        // The result is whatever ApiClient reports for the request; no response body is read here.
        return ApiClient.getInstance().requestSucceeds(url);
    }

    /**
     * @return 1 succeed, 0 failed, 3 incorrect password.
     */
    public static int login(final String username, final String password) {
        // Starts at 1 and only the catch below lowers it. A reply that saveLoginInfo cannot parse
        // still counts as success, because that method catches its own errors.
        int result = 1;
        String url = null;
        try {
            url = String.format("https://api.reciteapp.example/api/v2/auth/authorize?username=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            final String re = ApiClient.getInstance().fetchString(url);
            saveLoginInfo(re);
        } catch (Exception e) {
            result = 0;
            // The HTTP status is known only from the exception text: a message containing 401 maps
            // to 3, and any other failure stays 0.
            if (e.getMessage().contains("401")) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Exchanges a Weibo OAuth authorization code for an access token, then logs into the app
     * server through loginWithOpenId with that token and the Weibo user id. Returns false when the
     * token request yields null; a JSON build error is thrown to the caller.
     */
    public static boolean loginWithWeibo(final String code) throws JSONException {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("code", code));
        // Client id and secret come from JniApi, keyed by the app's LANGUAGE string resource and
        // the provider name sina. OAuth requires the redirect URI to match the one used in the
        // authorization step.
        nameValuePairs.add(new BasicNameValuePair("client_id", JniApi.getApiKey(JniApi.appcontext.getString(R.string.LANGUAGE), "sina")));
        nameValuePairs.add(new BasicNameValuePair("client_secret", JniApi.getApiSecret(JniApi.appcontext.getString(R.string.LANGUAGE), "sina")));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", JniApi.appcontext.getString(R.string.open_id_auth_weibo_redirect_uri)));

        final String re = ApiClient.getInstance().postForm("https://api.weibo.com/oauth2/access_token", nameValuePairs);
        if (re != null) {
            // Gson parses into an untyped map, so uid keeps whatever JSON type the provider sent
            // (a number becomes a Double) and is put into the JSON object unchanged.
            final HashMap<String, Object> result = new com.google.gson.Gson().fromJson(re, HashMap.class);
            final JSONObject openIdObject = new JSONObject();
            openIdObject.put("openid_accesstoken", (String) result.get("access_token"));
            openIdObject.put("openid_type", "weibo");
            openIdObject.put("openid", result.get("uid"));
            return loginWithOpenId(openIdObject.toString());
        }

        return false;
    }

    /**
     * Builds the same three-field open-id JSON as buildOpenIdJson with type qq and logs in with
     * it. Exceptions from building the JSON are thrown to the caller.
     */
    public static boolean loginWithQq(final String uid, final String accessToken) throws Exception {
        final JSONObject openIdObject = new JSONObject();
        openIdObject.put("openid_accesstoken", accessToken);
        openIdObject.put("openid_type", "qq");
        openIdObject.put("openid", uid);
        return loginWithOpenId(openIdObject.toString());
    }

    /**
     * Produces the body that loginWithOpenId posts: openid_accesstoken, openid_type and openid,
     * for any provider type the caller names.
     */
    public static String buildOpenIdJson(final String accessToken, final String userId, final String type) throws JSONException {
        final JSONObject openIdObject = new JSONObject();
        openIdObject.put("openid_accesstoken", accessToken);
        openIdObject.put("openid_type", type);
        openIdObject.put("openid", userId);
        return openIdObject.toString();
    }

    /**
     * Posts the open-id JSON to the app server and stores the returned account through
     * saveLoginInfo. Only an exception from the request makes this return false; an unparseable
     * reply still returns true.
     */
    public static boolean loginWithOpenId(final String json) {
        String url = null;
        try {
            url = "https://api.reciteapp.example/api/v2/auth/LoginAccountWithOpenId";
            final String re = ApiClient.getInstance().postBody(url, json, "application/json", true);
            saveLoginInfo(re);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same flow as login, but creates the account: 1 on success, 0 on failure, and 2 when the
     * exception message contains 409, the HTTP conflict status.
     */
    public static int register(final String username, final String password) {
        int result = 1;
        String url = null;
        try {
            url = String.format("https://api.reciteapp.example/api/v2/auth/newaccount?username=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            final String re = ApiClient.getInstance().fetchString(url);
            saveLoginInfo(re);
        } catch (Exception e) {
            result = 0;
            if (e.getMessage().contains("409")) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Refreshes the stored account fields from the profile endpoint. An empty reply leaves the
     * settings untouched and still returns 1. Only IOException gives 0; other exceptions
     * propagate.
     */
    public static int checkProfile() {
        int result = 1;
        try {
            final String userinfo = ApiClient.getInstance().fetchString("https://api.reciteapp.example/api/v3/user/profile");

            if (!TextUtils.isEmpty(userinfo)) {
                saveLoginInfo(userinfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    /**
     * 返回:-2 服务器返回404，-1 服务器返回304，0 修改失败，1 修改成功
     */
    public static int updateNickname(final String nickname) {
        // The email is read from the setting that saveLoginInfo writes, so a profile must have
        // been saved before this call for a real address to be sent.
        int result = 1;
        try {
            final JSONObject object = new JSONObject();
            object.put("nickname", nickname);
            object.put("email", JniApi.getAppSetting("tool_auth_profile_email"));
            ApiClient.getInstance().postBody("https://api.reciteapp.example/api/v3/user/nickname", object.toString(), "application/json", true);
        } catch (JSONException e) {
            e.printStackTrace();
            result = 0;
        } catch (Exception e) {
            result = 0;
            // The checks run in this order, so a message holding both 404 and 304 yields -2.
            if (e.getMessage().contains("404")) {
                result = -2;
            } else if (e.getMessage().contains("304")) {
                result = -1;
            }
        }

        return result;
    }


    /**
     * 查询是否签到和签到
     * @return true 表示服务器返回200或409
     */
    public static boolean checkIn() {
        // Posts the check-in with no form fields, and both 200 and 409 count as success. A body
        // that can't be read or parsed still returns true, because the inner catches swallow those
        // errors. A reply without count throws NullPointerException into the outer catch and
        // returns false.
        try {
            final HttpResponse response = ApiClient.getInstance().postFormForResponse("https://api.reciteapp.example/api/v3/user/checkin", null);
            if (response == null) {
                return false;
            }
            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200 || statusCode == 409) {
                try {
                    final InputStream inputStream = response.getEntity().getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    final StringBuilder body = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    reader.close();
                    final HashMap<String, Object> result = new com.google.gson.Gson().fromJson(body.toString(), HashMap.class);
                    // Gson stores JSON numbers as Double in an untyped map, so a count of 12
                    // arrives as 12.0 and is truncated to 12 sign days.
                    final double count = Double.valueOf(result.get("count").toString());
                    PreferenceStore.getInstance().setTotalSignDays((int) count);

                    // 有签到奖励时广播奖励的金币数
                    if (result.containsKey("reward")) {
                        // The reward is broadcast only when it is positive, under an intent action
                        // and int extra that share one name; a reward of 2.9 is sent as 2.
                        final double goldDouble = Double.valueOf(result.get("reward").toString()).doubleValue();
                        if (goldDouble > 0) {
                            LocalBroadcastManager.getInstance(JniApi.appcontext)
                                    .sendBroadcast(new Intent("com.altatro.user_gold")
                                    .putExtra("com.altatro.user_gold", (int) goldDouble));
                        }
                    }
                    // goldcount is optional here, unlike in checkInAndSync; when present it
                    // overwrites the stored gold total.
                    if (result.containsKey("goldcount")) {
                        final double goldcount = Double.valueOf(result.get("goldcount").toString()).doubleValue();
                        PreferenceStore.getInstance().setTotalGold((int) goldcount);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the check-in state with a GET instead of checkIn's POST and returns the sign-day
     * count. The result is 0 when the response is null, has another status or cannot be parsed.
     */
    public static int checkInAndSync() {
        int willSignDay = 0;
        try {
            final HttpResponse response = ApiClient.getInstance().getResponse("https://api.reciteapp.example/api/v3/user/checkin");
            if (response == null) {
                return willSignDay;
            }
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200 || statusCode == 409) {
                try {
                    final InputStream inputStream = response.getEntity().getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    final StringBuilder body = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    reader.close();
                    final HashMap<String, Object> result = new com.google.gson.Gson().fromJson(body.toString(), HashMap.class);
                    final double count = Double.valueOf(result.get("count").toString());
                    // Both fields are parsed before anything is stored, so a reply lacking
                    // goldcount throws into the outer catch and neither total is saved.
                    final double goldcount = Double.valueOf(result.get("goldcount").toString());

                    PreferenceStore.getInstance().setTotalSignDays((int) count);
                    PreferenceStore.getInstance().setTotalGold((int) goldcount);
                    willSignDay = (int) count;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return willSignDay;
    }


    /**
     * The username, URL-encoded as UTF-8, forms the last path segment. Returns the server's raw
     * reply, or null when the request fails.
     */
    public static String resetPassword(final String username) {
        String re = null;
        String url = null;
        try {
            url = String.format("https://api.reciteapp.example/api/v2/auth/ResetPassword/%s", URLEncoder.encode(username, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            re = ApiClient.getInstance().fetchString(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    /**
     * Reports coins earned for a task type. GoldManager's upload task calls this with the task's
     * type and, after a failure, once more with its bonus type. Returns true exactly when the
     * status is 200, even if the body can't be parsed afterwards.
     */
    public static boolean addUserCoin(final int count, final int type) {
        boolean result = false;
        try {

            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(count)));
            nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(type)));
            final HttpResponse response = ApiClient.getInstance().postFormForResponse("https://api.reciteapp.example/api/v3/user/usercoin/", nameValuePairs);
            if (response == null) {
                return false;
            }

            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                result = true;
                StringBuilder body;
                try {
                    final InputStream inputStream = response.getEntity().getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    body = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    reader.close();
                    // The server's count is the new account total and replaces the stored gold;
                    // for a body {"count":42}, Gson yields 42.0, which the Double branch reads as
                    // 42.
                    final HashMap<String, Object> map = new com.google.gson.Gson().fromJson(body.toString(), HashMap.class);
                    final Object obj = map.get("count");
                    int coinCount = 0;
                    if (obj instanceof Double) {
                        coinCount = ((Double) obj).intValue();
                    } else {
                        coinCount = ((Integer) obj).intValue();
                    }
                    PreferenceStore.getInstance().setTotalGold(coinCount);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the account's coin total, stores it in PreferenceStore and returns it. An empty
     * reply returns 0 without touching the stored value, and any exception also returns 0.
     */
    public static int fetchUserCoin() {
        int count = 0;
        try {
            final String result = ApiClient.getInstance().fetchString("https://api.reciteapp.example/api/v3/user/usercoin/");
            new StringBuilder(" getGoldAction result = ").append(result);
            if (TextUtils.isEmpty(result)) {
                return 0;
            }
            final HashMap<String, Object> map = new com.google.gson.Gson().fromJson(result, HashMap.class);
            final Object obj = map.get("count");
            if (obj instanceof Double) {
                count = ((Double) obj).intValue();
            } else {
                count = ((Integer) obj).intValue();
            }
            PreferenceStore.getInstance().setTotalGold(count);
            new StringBuilder("count = ").append(count);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

    /**
     * Returns the raw catalog text that BookCatalog.parseBooks reads as an array of Key/Value
     * objects. Empty replies and any exception give null, which parseBooks treats as an empty
     * catalog.
     */
    public static String getBookList() {
        String result = null;
        try {
            final String value = ApiClient.getInstance().fetchString("http://api.reciteapp.example/api/v2/studyword/getbooklist");
            if (!TextUtils.isEmpty(value)) {
                result = value;
            }
        } catch (Exception e) {
            if (e.getMessage().contains("401")) {
            }
        }
        return result;
    }

    /**
     * redeem book
     */
    public static String redeemBook(final String bookid, final String code) {

        // Returns the reply body on status 200 and an empty string on any other status or on
        // error, so callers test for emptiness rather than null.
        try {
            final String url = String.format("http://api.reciteapp.example/api/v2/studyword/RedeemBook?redeemCode=%1$s&bookId=%2$s", code, bookid);
            final HttpResponse response = ApiClient.getInstance().postFormForResponse(url, null);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                final InputStream is = response.getEntity().getContent();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                return result.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCoinList() {
        try {
            // The coin list is requested with this app's key from the string resources.
            final String url = "http://www.reciteapp.example/payment/Mobile_Coin_List?appkey=" + JniApi.appcontext.getString(R.string.app_key);
            final HttpResponse response = ApiClient.getInstance().getResponse(url);
            // Unlike redeemBook, any status but 200, a null response or an error returns null.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                final InputStream is = response.getEntity().getContent();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                final StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                return result.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param sequence 购买信息
     * @param money 售价
     * @return 服务器返回内容，失败时为null
     */
    public static String purchase(final String sequence, final float money) {
        // Posts the purchase with the logged-in user id from AuthStore. The price goes through
        // String.valueOf(float), so 6f is sent as 6.0 and 0.99f as 0.99.
        try {
            final String url = "http://www.reciteapp.example/payment/Mobile_Recite_Purchase";

            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("appkey", JniApi.appcontext.getString(R.string.app_key)));
            nameValuePairs.add(new BasicNameValuePair("userid", AuthStore.getUserId()));
            nameValuePairs.add(new BasicNameValuePair("purchaseinfo", sequence));
            nameValuePairs.add(new BasicNameValuePair("price", String.valueOf(money)));
            final HttpResponse response = ApiClient.getInstance().postFormForResponse(url, nameValuePairs);
            // Only status 200 returns the body; a read error inside falls through to the final
            // null.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                try {
                    final InputStream is = response.getEntity().getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    final StringBuilder result = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                    return result.toString();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     *  刷新同步登录
     *  请求失败时返回false
     */
    public static boolean refreshSyncLogin() {
        // A status other than 200, a null response or an exception leaves result false; success
        // returns directly.
        boolean result = false;
        try {
            final String url = "http://api.reciteapp.example/api/v2/auth/RefreshSyncLogin";
            final HttpResponse response = ApiClient.getInstance().getResponse(url);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the account fields from a login, register or profile reply. The untyped map is tried
     * first, and a missing top-level key is saved as the text null through String.valueOf. If that
     * path throws, for example because profile is absent and get is called on null, the typed
     * LoginResponse parse rewrites all six settings. If both fail, whatever settings were already
     * written stay.
     */
    public static void saveLoginInfo(final String re) {
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        try {
            final HashMap<String, Object> result = gson.fromJson(re, HashMap.class);
            JniApi.setAppSetting("tool_auth_UserId", String.valueOf(result.get("userid")));
            JniApi.setAppSetting("tool_auth_AccessToken", String.valueOf(result.get("token")));
            JniApi.setAppSetting("tool_auth_UserName", String.valueOf(result.get("username")));
            JniApi.setAppSetting("tool_auth_profile_nickname", String.valueOf(((Map<String, Object>) result.get("profile")).get("nickname")));
            JniApi.setAppSetting("tool_auth_profile_email", String.valueOf(((Map<String, Object>) result.get("profile")).get("email")));
            JniApi.setAppSetting("tool_auth_profile_gender", String.valueOf(((Map<String, Object>) result.get("profile")).get("gender")));

        } catch (Exception e) {
            try {
                final LoginResponse userinfo = gson.fromJson(re, LoginResponse.class);
                JniApi.setAppSetting("tool_auth_UserId", userinfo.getUserid());
                JniApi.setAppSetting("tool_auth_AccessToken", userinfo.getToken());
                JniApi.setAppSetting("tool_auth_UserName", userinfo.getUsername());
                JniApi.setAppSetting("tool_auth_profile_nickname", userinfo.getNickname());
                JniApi.setAppSetting("tool_auth_profile_email", userinfo.getEmail());
                JniApi.setAppSetting("tool_auth_profile_gender", userinfo.getGender());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 检查更新
     */
    public static String checkAppVersion() {
        String result = null;
        try {
            // Returns the raw version-check reply, or null on IOException; parsing is left to the
            // caller.
            result = ApiClient.getInstance().fetchString("http://api.reciteapp.example/api/v2/appsupport/checkversion");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取自定义词单分类
     */
    public static String getCustomizeCategories() {
        String result = null;
        try {
            // Returns the raw category list text, or null when the request throws IOException.
            result = ApiClient.getInstance().fetchString("http://api.reciteapp.example/api/v2/customize/categories");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查找自定义词单和差异
     */
    public static String diffCustomizeWords(final String param, final List<CustomizeDiffItem> localItems) {
        // Sends the local words of one customized list for comparison and returns the server's raw
        // reply. param must contain a vertical bar and is split at the first one: "abc|12" gives
        // list abc and categoryid 12. Without a bar, substring throws an exception that isn't
        // caught here.
        String result = null;
        JSONObject postData = new JSONObject();
        try {
            final JSONArray wordListArray = new JSONArray();
            for (int i = 0; i < localItems.size(); ++i) {
                final JSONObject wordListItem = new JSONObject();
                // Each local item contributes only its uuid and its word.
                wordListItem.put("uuid", localItems.get(i).uuid);
                wordListItem.put("word", localItems.get(i).word);
                wordListArray.put(wordListItem);
            }
            postData.put("list", param.substring(0, param.indexOf("|")));
            postData.put("categoryid", param.substring(param.indexOf("|") + 1));
            postData.put("words", wordListArray);
            result = ApiClient.getInstance().postBody("http://api.reciteapp.example/api/v2/customize/diff", postData.toString(), "application/json", true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取单词详情
     */
    public static String getWordDetails(final String param) {
        String result = null;
        try {
            // param is already the JSON body and is posted unchanged; the raw reply is returned,
            // or null on IOException.
            result = ApiClient.getInstance().postBody("http://api.reciteapp.example/api/v2/studyword/GetWordDetails", param, "application/json", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
