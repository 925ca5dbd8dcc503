/*
 * Builds lookup urls for explanations, compact explanations and suggestions, and uses each url as
 * its cache key. TextLoadTask reads that key from the cache off the UI thread and passes the
 * result to a TextCallback, which then serves it or sends the request itself. Explanation JSON
 * becomes HTML in parseExplainJson, which fills the page skeleton and per-section template that
 * loadResTemplates takes from the res.html asset, so loading must come first. Suggestion replies
 * are parsed by SuggestTask into DBIndex entries, and the last good list is kept in the static
 * wordList that getWordList returns.
 */
package com.altatro.dict;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.HttpHelper;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查词服务
 */
public final class DictExplainFetcher {
    private static int defaultMode = 1;
    private static int         TYPE_EXPLAIN          = 100;
    /**
     * Mode value that makes fetchExplainForIndex add "&type=lightpeek"; any other mode, 100
     * included, leaves the url as built.
     */
    private static int         TYPE_LIGHT_PEEK       = 101;

    private static int         lastError;
    private static String      lastWord;

    private static int         cacheVersion;
    /**
     * Page skeleton found between <Dic> and </Dic> in res.html; null until loadResTemplates
     * succeeds.
     */
    private static String      dicSection            = null;
    private static String      htmlTemplate          = null;

    /**
     * Receives on the UI thread what the cache held for one url, which may be null or empty, and
     * decides whether to go to the network.
     */
    public interface TextCallback {
        void onStart();
        void onResult(String result);
    }

    public interface LoadListener {
        void onStart();
        void onFinish();
    }

    public interface SuggestListener {
        void onStart();
        void onFinish();
        void onError();
        void onCancel();
    }

    /**
     * Gets the explanation built for index; statusCode is 1 for a non-empty reply and -1 for the
     * error page ExplainTextCallback builds when nothing can be shown.
     */
    public interface ExplainCallback {
        void onExplainReady(DBIndex index, HtmlExplain explain);
    }

    /**
     * For null or empty json this returns a fresh HtmlExplain with neither status nor html set;
     * otherwise statusCode becomes 1 and the HTML is built only when index.isCg() is false.
     */
    static HtmlExplain buildExplain(DBIndex index, String json) {
        HtmlExplain explain = new HtmlExplain();
        if (!TextUtils.isEmpty(json)) {
            explain.statusCode = 1;
            if (!index.isCg())
                parseExplainJson(json, explain);
        }
        return explain;
    }

    /**
     * 获取主查词数据库是否开启
     */
    public static Boolean isMainDbEnabled() {
        // Only MAIN_DB_NOT_EXIST counts as disabled; every other MAIN_DB_TYPE value gives true.
        if(LocalStorage.MAIN_DB_TYPE == LocalStorage.MAIN_DB_NOT_EXIST){
            return false;
        }
        return true;
    }

    /**
     * Any exception here is swallowed and leaves both template fields as they were, null on a
     * first failing call.
     */
    public static void loadResTemplates() {
        try {
            InputStream inputStream = JniApi.appcontext.getAssets().open("res.html");
            String body = IOUtils.toString(inputStream);
            inputStream.close();
            dicSection = CommonUtils.substringBetween(body, "<Dic>", "</Dic>");
            htmlTemplate = CommonUtils.substringBetween(body, "<HtmlTemple>", "</HtmlTemple>");
        } catch (Exception e) {
            e.toString();  
        }
    }

    public static void clearCache() {
        HttpHelper.initSession();
    }

    /**
     * 补全建议
     */
    public static void querySuggestions(String word, int type, SuggestListener listener) {
        String url = null;
        try {
            // Type 0 asks for spelling suggestions and type 1 for prefix matches; the resulting
            // url is both the request and the cache key used by SuggestTextCallback.
            switch (type) {
            case 0:
                url = String.format("https://api.lookup.example/api/v2/dicts/spellsuggest?word=%s&lang=%s",
                        URLEncoder.encode(word), JniApi.appcontext.getString(R.string.LANGUAGE));
                break;
            case 1:
                url = String.format("https://api.lookup.example/api/v2/dicts/prefix?lang=%s&word=%s",
                        JniApi.appcontext.getString(R.string.LANGUAGE), URLEncoder.encode(word));
                break;
            }

            // The task only reads the cache; on a miss SuggestTextCallback sends the request, and
            // the parsed list always reaches the listener through SuggestTask.
            new TextLoadTask(new SuggestTextCallback(listener, type, url)).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将缩略图插入HTML
     */
    public static void insertThumbnail(HtmlExplain explain, String url) {
        // explain.html must already be set; when the marker is absent the html stays unchanged.
        explain.html = explain.html.replace("<!--word-thumbnail-image-->",
                "<div class=\"right\"><img src=\"" + url + "\" /></div>");
    }

    /**
     * Same url steps as fetchExplainForIndex, but on a new DBIndex that carries just the word and
     * without the lightpeek option.
     */
    public static void fetchExplain(String word, int mode, ExplainCallback callback) {
        DBIndex index = new DBIndex();
        index.word = word;
        try {
            String url = String.format("https://api.lookup.example/api/v2/dicts/explain?word=%s&lang=%s&type=recite", 
                    URLEncoder.encode(index.word), JniApi.appcontext.getString(R.string.LANGUAGE));
            if (!TextUtils.isEmpty(index.olnRecordId))
                url += "&recordid=" + URLEncoder.encode(index.olnRecordId);

            if (index.isCg())
                url += "&forcecg=true&whichcg=" + index.RecordType;

            TextLoadTask task = new TextLoadTask(new ExplainTextCallback(url, callback, index));
            // From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so
            // the thread pool lets explanation lookups run alongside other tasks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            else 
                task.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单词释义
     */
    public static void fetchExplainForIndex(DBIndex index, int mode, ExplainCallback callback) {
        try {
            String url = String.format("https://api.lookup.example/api/v2/dicts/explain?word=%s&lang=%s&type=recite", 
                    URLEncoder.encode(index.word), JniApi.appcontext.getString(R.string.LANGUAGE));
            if (!TextUtils.isEmpty(index.olnRecordId))
                url += "&recordid=" + URLEncoder.encode(index.olnRecordId);

            if (index.isCg())
                url += "&forcecg=true&whichcg=" + index.RecordType;

            // Example: mode 101 for the word "run" with lang "en" ends the url in
            // word=run&lang=en&type=recite&type=lightpeek, so it is cached apart from the plain
            // lookup.
            url = mode == TYPE_LIGHT_PEEK ? url + "&type=lightpeek" : url;

            TextLoadTask task = new TextLoadTask(new ExplainTextCallback(url, callback, index));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            else 
                task.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every TextView in tvs gets the same text, and the listener's onStart fires only after the
     * cache read returns.
     */
    public static void fetchCompactExplain(DBIndex index, LoadListener modeListener, TextView... tvs) {
        try {
            String url = String.format("https://api.lookup.example/api/v2/dicts/compactexplain?word=%s&lang=%s",
                    URLEncoder.encode(index.word), JniApi.appcontext.getString(R.string.LANGUAGE));
            new TextLoadTask(new CompactExplainTextCallback(modeListener, index, tvs, url)).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the cache read for urls[0] on a background thread and passes its result, possibly null,
     * to the callback on the UI thread, where the callback may start the network request.
     */
    private static final class TextLoadTask extends AsyncTask<String, Void, String> {
        private TextCallback callback = null;

        TextLoadTask(TextCallback c) {
            callback = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpHelper.getCache(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }
    }

    /**
     * Parses a suggestion reply off the UI thread, with listener.onStart before and onFinish or
     * onError after, both on the UI thread.
     */
    final static class SuggestTask extends AsyncTask<String, Void, ArrayList<DBIndex>> {
        private SuggestListener listener = null;

        SuggestTask(SuggestListener l) {
            listener = l;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onStart();
        }

        @Override
        protected ArrayList<DBIndex> doInBackground(String... params) {
            return parseSuggestions(params);
        }

        @Override
        protected void onPostExecute(ArrayList<DBIndex> result) {
            super.onPostExecute(result);
            if (result == null) {
                listener.onError();
            } else {
                // Replaces the shared list that getWordList returns; a failed parse keeps the
                // previous list.
                wordList = result;
                listener.onFinish();
            }
        }

        /** args: the query type, then the reply (a JSON array); null when the reply can't be read. */
        protected static ArrayList<DBIndex> parseSuggestions(String... args) {
            Integer.parseInt(args[0]);
            try {
                JSONArray array = new JSONArray(args[1]);
                ArrayList<DBIndex> list = new ArrayList<DBIndex>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    DBIndex index = new DBIndex();
                    // "hlword" is required, so one entry without it makes the whole reply null;
                    // "recordid" defaults to an empty string and "recordtype" to 0.
                    index.word = item.getString("hlword");
                    index.olnRecordId = item.optString("recordid");
                    index.RecordType = item.optInt("recordtype");
                    list.add(index);
                }
                return list;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Last list a SuggestTask parsed successfully; null until then.
     */
    private static ArrayList<DBIndex> wordList;

    public static ArrayList<DBIndex> getWordList() {
        return wordList;
    }

    private static HtmlExplain buildExplainUnused(DBIndex index, String json) {
        HtmlExplain explain = new HtmlExplain();
        if (!TextUtils.isEmpty(json)) {
            explain.statusCode = 1;
            if (!index.isCg())
                parseExplainJson(json, explain);
        }
        return explain;
    }

    /**
     * Returns true even when parsing throws, and explain keeps whatever was set before the
     * exception; with no "soughtword", for example, neither word nor html changes.
     */
    public static boolean parseExplainJson(String json, HtmlExplain explain) {
        try {
            final JSONObject root = new JSONObject(json);

            explain.word = root.getString("soughtword");
            final StringBuilder builder = new StringBuilder();
            final JSONArray array = root.getJSONArray("sections");
            boolean first = true;
            for (int i = 0; i < array.length(); i++) {
                JSONObject dic = (JSONObject) array.get(i);
                String html = dic.getString("html");
                String libid = dic.getString("libid");
                String divid = dic.getString("divid");
                String name = dic.getString("name");

                // loadResTemplates must have run, or header is null and the first replace throws
                // into the catch below.
                String header = htmlTemplate;
                // Only the first section stays expanded. With three sections, the second and third
                // get "Up" and display: none in the template, before the section's text goes in.
                if (first) {
                    first = false;
                } else {
                    header = header.replace("Down", "Up").replace("class=\"expDiv\"",
                            "class=\"expDiv\" style=\"display: none;\"");
                }
                builder.append(header.replace("@exp", html).replace("@DicID", divid).replace("@DicName", name));
            }
            // The skeleton's @HEADTEXT, <!--PHON-->, <!--TinyExp--> and <!--DicPos--> slots
            // receive the word, the phonetic markup, the short explanation and the joined
            // sections.
            explain.html = dicSection;
            String phonitic = root.getString("phonitic");
            if (JniApi.appcontext.getString(R.string.LANGUAGE).equals("en")) {
                if (phonitic.contains("<uk>")) {
                    phonitic = phonitic
                            .replace("<us>",
                                    " &nbsp; <span class=\"phontype\">美音：</span><a href=\"cmd://Speak/_us_/\"><img src=\"speak.png\" style=\"position:relative; top:2px; width:16px; height:16px;\"><span class=\"Phonitic\">")
                            .replace("<uk>",
                                    "<span class=\"phontype\">英音：</span><a href=\"cmd://Speak/_uk_/\"><img src=\"speak.png\" style=\"position:relative; top:2px; width:16px; height:16px;\"><span class=\"Phonitic\">")
                            .replace("</uk>", "</span></a>").replace("</us>", "</span></a>").replace("音标：", "");
                } else {
                    phonitic = phonitic
                            .replace("<en>",
                                    "<a href=\"cmd://Speak/_us_/\"><img src=\"speak.png\" style=\"position:relative; top:2px; width:16px; height:16px;\"><span class=\"Phonitic\">")
                            .replace("</en>", "</span></a>");
                }
            }
            String tinyexp = root.getString("tinyexp");
            explain.html = explain.html.replace("@HEADTEXT", explain.word).replace("<!--PHON-->", phonitic)
                    .replace("<!--TinyExp-->", tinyexp).replace("<!--DicPos-->", builder.toString());

            // Both spellings of a white inline colour become class cpright with the colour
            // removed, e.g. <span style="color:white;font-size:9px"> becomes <span class="cpright"
            // style="font-size:9px">.
            explain.html = explain.html.replace("<span style= \"color:#ffffff;", "<span class=\"cpright\" style=\"");
            explain.html = explain.html.replace("<span style=\"color:white;", "<span class=\"cpright\" style=\"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
