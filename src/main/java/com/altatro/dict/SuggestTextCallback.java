/*
 * Serves a suggestion query from the cache when it holds text, and otherwise requests the url and
 * lets SuggestResponseCallback carry the reply on.
 */
package com.altatro.dict;

import android.text.TextUtils;

import com.altatro.dict.util.HttpHelper;

final class SuggestTextCallback implements DictExplainFetcher.TextCallback {
    final DictExplainFetcher.SuggestListener listener;
    final int             type;
    final String          url;

    SuggestTextCallback(DictExplainFetcher.SuggestListener l, int t, String u) {
        listener = l;
        type = t;
        url = u;
    }

    @Override
    public void onStart() {}

    /**
     * Unlike the compact view, an empty cached string counts as a miss here.
     */
    @Override
    public void onResult(String result) {
        if (!TextUtils.isEmpty(result)) { // load from cache
            new DictExplainFetcher.SuggestTask(listener).execute(String.valueOf(type), result);
        } else {
            // send request
            HttpHelper.sendAsync(url, null, new SuggestResponseCallback(this));
        }
    }
}
