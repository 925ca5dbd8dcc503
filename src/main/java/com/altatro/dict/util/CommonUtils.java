/*
 * Static helpers for network checks, running AsyncTasks, classifying text and building URL
 * strings. The connectivity methods count different things: isNetworkConnected needs the active
 * network fully connected, while isActiveNetworkAvailable also accepts a connecting network.
 * isActiveNetworkAvailable reads JniApi.appcontext, so JniApi.init must run before it, and
 * shouldUseNetwork first consults a user preference. isChineseWord and isSentence judge text from
 * a few sampled characters tested with isCjkChar, not from a scan of the whole string.
 */
package com.altatro.dict.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class CommonUtils {

    public static boolean isNetworkConnected(Context context) {
        // Any exception, such as a SecurityException when the network-state permission is missing,
        // is swallowed and reported as not connected.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Both isConnected and an exact CONNECTED state are required, so a network that is
                // still connecting gives false.
                if ((null != info) && info.isConnected() && (info.getState() == NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static void executeTask(AsyncTask task) {
        // From API 11 a plain execute() runs tasks one at a time on a shared serial executor; the
        // thread pool lets several tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static boolean isWifiOrMobileConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Reads only the Wi-Fi network's state and returns true when it is CONNECTED or
        // CONNECTING.
        NetworkInfo.State network = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
    }

    /**
     * 网络是否已经连接
     */
    public static boolean isActiveNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) JniApi.appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike isNetworkConnected, a network that is still connecting counts as available here.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * 是否可以使用网络（设置为只使用wifi时，需要wifi已连接）
     *
     * @param context
     */
    public static boolean shouldUseNetwork(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Wi-Fi-only defaults to true, so without a stored choice the connectivity check applies;
        // when the preference is off, the method returns true without checking any network.
        boolean isWifiOnly = pref.getBoolean("tool_general_use_wifi_only", true);

        if (isWifiOnly) {
            return isWifiOrMobileConnected(context);
        } else {
            return true;
        }
    }

    /**
     * 是否是中文字符
     *
     * @param c
     */
    public final static boolean isCjkChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);

        // CJK symbols and punctuation count too, so '。' is CJK, while a full-width Latin letter,
        // which lies in another block, is not.
        return (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) || (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) || (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION);
    }

    /**
     * 是否是中文单词（只抽查第二个、中间和最后一个字符）
     *
     * @param word
     */
    public static boolean isChineseWord(String word) {
        char[] words = word.toCharArray();
        int cjkSize = 0, sentenceSize = 0, spaceCount = 0;
        for (int i = 0; i < words.length; ++i) {
            // Samples at most three indices: 1, the last and the middle. For "hello world" (length
            // 11) these are 'e', 'd' and ' ', which gives two non-CJK characters, one space and no
            // CJK. Index 0 is sampled only for one-character input.
            if (i == 1 || i == word.length() - 1 || i == word.length() / 2) {
                if (words[i] == ' ') {
                    spaceCount++;
                } else if (isCjkChar(words[i])) {
                    cjkSize++;
                } else {
                    sentenceSize++;
                }
            }
        }

        // The result is true when every sampled non-space character is CJK, and false when none is
        // CJK but some other character was sampled. Otherwise it is false only if non-CJK
        // characters outnumber CJK ones and more than one space was sampled. So "hello world"
        // gives false, and an empty string, with nothing sampled, gives true.
        if (sentenceSize == 0 && cjkSize > 0) {
            return true;
        } else {
            if (cjkSize == 0 && sentenceSize > 0) {
                return false;
            } else if (sentenceSize > cjkSize) {
                if (spaceCount > 1) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 是否是有共同意义的句子
     *
     * @param word
     */
    public static boolean isSentence(String word) {
        char[] words = word.toCharArray();
        int cjkSize = 0, sentenceSize = 0, spaceCount = 0;
        for (int i = 0; i < words.length; ++ i) {
            if (i == 1 || i == word.length() - 1 || i == word.length() / 2 ) {
                if(words[i] == ' ') {
                    spaceCount ++;
                } else if(isCjkChar(words[i])) {
                    cjkSize ++;
                } else {
                    sentenceSize ++;
                }
            }
        }

        // Applies the same sampling and the same test as isChineseWord, then three further rules.
        boolean isSentence = true;
        if (sentenceSize == 0 && cjkSize > 0) {
            isSentence = true;
        } else {
            if (cjkSize == 0 && sentenceSize > 0) {
                isSentence = false;
            } else  if (sentenceSize > cjkSize) {
                if (spaceCount > 1) {
                    isSentence = false;
                }
            }
        }

        // Text that passes the test counts only when it is longer than five characters: "你好吗"
        // passes the test but is too short.
        if (isSentence && word.length() > 5) {
            return true;
        }

        // Any text over 40 characters counts as a sentence, whatever its script.
        if (word.length() > 40) {
            return true;
        }

        int blankCount = 0;
        for(int i = 0; i < word.length(); i ++ ) {
            if (word.charAt(i) == ' ') {
                blankCount += 1;
            }
        }

        // More than two spaces anywhere, as in "a b c d" with three, also make a sentence, even
        // though that text fails the sampled test.
        if (blankCount > 2) {
            return true;
        }

        return false;
    }

    /**
     * 统计空格个数
     *
     * @param word
     * @param c
     * @return 句子中空格的个数
     */
    public static int countSpaces(String word, char c) {
        // Counts only the space character ' '.
        int count = 0;
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == ' ') {
                count++;
            }
        }
        return count;
    }

    public static void openInstallExtraDictPage(Activity activity) {

        // If no app can open the page, the ActivityNotFoundException is swallowed and nothing
        // happens.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.dict.example/support/install_extra_dict.html")));
        } catch (ActivityNotFoundException e) {
            return;
        }
    }

    public static String substringBetween(String text, String origin, String destination) {
        // Takes the first origin, then the first destination after it: for ("a[b]c", "[", "]")
        // start is 1, end is 3, and "b" is returned. A missing origin or destination returns "".
        int start = text.indexOf(origin);
        int end = text.indexOf(destination, start + origin.length());
        if (end > start && start >= 0) {
            return text.substring(start + origin.length(), end);
        } else {
            return "";
        }
    }


    public static String urlEncode(String string) {
        try {
            // URLEncoder form-encodes spaces as '+', and replacing those with %20 cannot touch a
            // literal '+', which has already become %2B: "a b+c" becomes "a%20b%2Bc". If the
            // charset were unsupported, the input would be returned unchanged.
            string = URLEncoder.encode(string, "utf-8");
            string = string.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
        }
        return string;
    }

}
