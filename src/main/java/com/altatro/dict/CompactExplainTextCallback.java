package com.altatro.dict;

import android.text.Html;
import android.widget.TextView;

import com.altatro.dict.util.HttpHelper;

final class CompactExplainTextCallback implements DictExplainFetcher.TextCallback {
    final DictExplainFetcher.LoadListener listener;
    final DBIndex      index;
    final TextView[]   views;
    final String       url;

    CompactExplainTextCallback(DictExplainFetcher.LoadListener l, DBIndex i, TextView[] tvs, String u) {
        listener = l;
        index = i;
        views = tvs;
        url = u;
    }

    @Override
    public void onStart() {}

    /**
     * Only a null cache result triggers a request. A cached value, even an empty one, fills the
     * views at once; a reply fills them through CompactExplainJsonCallback.
     */
    @Override
    public void onResult(String result) {
        listener.onStart();
        if (result == null) {
            HttpHelper.sendAsync(url, null, new CompactExplainJsonCallback(this));
        } else
            show(result);
    }

    void show(String html) {
        for (TextView tv : views)
            tv.setText(Html.fromHtml(html));
        listener.onFinish();
    }

}
