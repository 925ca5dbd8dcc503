/*
 * Handles the network reply for a suggestion url that missed the cache: a readable body is cached
 * under the url and parsed by a new SuggestTask, while a failure hands SuggestTask a null reply.
 * The query type travels as a string for parseSuggestions.
 */
package com.altatro.dict;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altatro.dict.util.HttpHelper;

import org.apache.http.Header;

final class SuggestResponseCallback extends AsyncHttpResponseHandler {
    private SuggestTextCallback parent;

    SuggestResponseCallback(SuggestTextCallback p) {
        super();
        parent = p;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // A null body is read as a failure.
        if (responseBody != null) {
            try {
                String body = new String(responseBody, "UTF-8");
                HttpHelper.putCache(parent.url, body);
                new DictExplainFetcher.SuggestTask(parent.listener).execute(String.valueOf(parent.type), body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            onFailure(statusCode, headers, responseBody, null);
    }

    /**
     * Nothing could be read: the task gets no reply, so the listener is told onError.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        new DictExplainFetcher.SuggestTask(parent.listener).execute(String.valueOf(parent.type), null);
    }

    /**
     * Left empty so that the listener's onStart and onFinish come only from SuggestTask.
     */
    @Override
    public void onFinish() {}

    @Override
    public void onStart() {}
}
