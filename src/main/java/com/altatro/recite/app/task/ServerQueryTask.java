/*
 * Fetches a server list as raw text on a background thread and hands it to a TaskListener.
 */
package com.altatro.recite.app.task;

import com.altatro.recite.support.ReciteApi;

public final class ServerQueryTask extends ListenerTask<String, Integer, String, TaskListener<String>> {

    @Override
    protected String doInBackground(String... params) {
        return fetchServerList(params);
    }

    /**
     * The first parameter selects either the customized categories or the coin list. Any other
     * type, or an exception, returns null.
     */
    protected static String fetchServerList(String... params) {
        String result = null;
        try {
            String type = params[0];
            if ("cus_categories".equals(type)) {
                result = ReciteApi.getCustomizeCategories();
            } else if ("get_mobile_coin_list".equals(type)) {
                result = ReciteApi.getCoinList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
