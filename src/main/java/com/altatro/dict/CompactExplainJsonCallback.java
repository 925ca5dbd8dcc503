package com.altatro.dict;

import com.a.a.a.m_2;
import com.altatro.dict.util.HttpHelper;

import org.apache.http.Header;
import org.json.JSONObject;

final class CompactExplainJsonCallback extends m_2 {
    private CompactExplainTextCallback parent = null;

    CompactExplainJsonCallback(CompactExplainTextCallback p) {
        super();
        parent = p;
    }

    @Override
    public void a(int statusCode, Header[] headers, JSONObject response) {
        super.a(statusCode, headers, response);
        if (response == null)
            return;
        try {
            String html = ((JSONObject) response.getJSONArray("sections").get(0)).get("html").toString();
            HttpHelper.putCache(parent.url, html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(int statusCode, Header[] headers, String responseString, Throwable error) {
        super.a(statusCode, headers, responseString, error);
    }
}
