/*
 * Fetches a word's explanation from the network on every lookup and keeps the cache only as a
 * fallback. A readable reply is cached under the url and built into an HtmlExplain. A failed, null
 * or unreadable reply falls back to the cached text, or to a built-in error page when the cache
 * held nothing.
 */
package com.altatro.dict;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.HttpHelper;

import org.apache.http.Header;

final class ExplainTextCallback implements DictExplainFetcher.TextCallback {
    final String            url;
    final DictExplainFetcher.ExplainCallback   callback;
    final DBIndex           index;

    @Override
    public void onStart() {}

    ExplainTextCallback(String url, DictExplainFetcher.ExplainCallback c, DBIndex i) {
        this.url = url;
        callback = c;
        index = i;
    }

    /**
     * Every call sends the request again and overwrites the cache entry for this url; the cached
     * result is served when the request fails.
     */
    @Override
    public void onResult(String result) {
        HttpHelper.sendAsync(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    try {
                        String body = new String(responseBody, "UTF-8");
                        HttpHelper.putCache(url, body);
                        // If decoding or building throws, the exception is printed and the
                        // callback gets what a failed request gets.
                        callback.onExplainReady(index, DictExplainFetcher.buildExplain(index, body));
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(statusCode, headers, responseBody, e);
                    }
                } else {
                    // A null body takes the failure path, so the cached text is still tried.
                    onFailure(statusCode, headers, (byte[]) null, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // result is the cache value passed to onResult; a non-empty one is built just as a
                // fresh reply would be, giving statusCode 1.
                if (!TextUtils.isEmpty(result)) {
                    callback.onExplainReady(index, DictExplainFetcher.buildExplain(index, result));
                    return;
                }
                HtmlExplain empty = new HtmlExplain();
                // -1 tells the callback this is the built-in error page rather than dictionary
                // content.
                empty.statusCode = -1;
                empty.html = "<!doctype html><html><head>"
                        + "\t<title>error</title>"
                        + "\t<meta charset=\"utf-8\">"
                        + "\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">"
                        + "\t<style type=\"text/css\">"
                        + "\tbody{text-align: center; padding:170px 20px 0 20px; }" + "\tp{color:#484848; }"
                        + "\ta{font-size:15px; color:#3c78e7; }" + "\t</style></head><body>"
                        + "\t<p>获取单词内容失败，可能是网络或服务器异常，请稍后再试。</p><p>您也可以下载离线词库。</p>"
                        + "\t<a onclick='window.location=\"cmd://install_dict\"'>点击下载离线词库</a></body></html>";
                callback.onExplainReady(index, empty);
            }
        });
    }
}
