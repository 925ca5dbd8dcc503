/*
 * Handles the compactexplain reply by taking the "html" field of the first element of "sections",
 * caching it under the parent's url and handing it to the parent's show, which sets every TextView
 * and calls onFinish. A null response returns without touching views or listener, and a network
 * failure only calls the listener's onFinish.
 */
package com.altatro.dict;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.altatro.dict.util.HttpHelper;

import org.apache.http.Header;
import org.json.JSONObject;

final class CompactExplainJsonCallback extends JsonHttpResponseHandler {
    private CompactExplainTextCallback parent = null;

    CompactExplainJsonCallback(CompactExplainTextCallback p) {
        super();
        parent = p;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        if (response == null)
            return;
        try {
            String html = ((JSONObject) response.getJSONArray("sections").get(0)).get("html").toString();
            HttpHelper.putCache(parent.url, html);
            parent.show(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        super.onFailure(statusCode, headers, responseString, error);
        parent.listener.onFinish();
    }
}
