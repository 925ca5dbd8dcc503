/*
 * Sends one word-feedback report on a background thread and passes true or false to the listener.
 */
package com.altatro.recite.app.task;

import android.text.TextUtils;

import com.altatro.recite.app.ApiClient;

import java.net.URLEncoder;

public final class FeedbackTask extends ListenerTask<String, Integer, Boolean, TaskListener<Boolean>> {
    @Override
    public final void executeWithListener(TaskListener<Boolean> listener, String... params) {
        super.executeWithListener(listener, params);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return requestFeedback(params);
    }

    /**
     * Parameters by position are: action type, word id, book id, word, alternative ids, feedback
     * type and reason. Only the "feedback_recite" type sends anything. Any other type, a missing
     * index or an exception returns false.
     */
    protected static Boolean requestFeedback(String... params) {
        Boolean success = false;
        try {
            String type = params[0];
            if ("feedback_recite".equals(type)) {
                String itemId = params[1];
                String bookId = params[2];
                String word = params[3];
                String alternatives = params[4];
                String feedbackType = params[5];
                String feedbackTitle = params[6];
                // The word, alternatives and reason are URL-encoded, while the ids and type are
                // inserted as given. Null or empty alternatives give an empty randomIds value.
                String api = String.format("http://api.vocabapp.example/api/v2/studyword/feedback?wordId=%s&bookId=%s&word=%s&randomIds=%s&type=%s&reason=%s"
                        , itemId, bookId, URLEncoder.encode(word), TextUtils.isEmpty(alternatives) ? "" : ("" + URLEncoder.encode(alternatives)), feedbackType, URLEncoder.encode(feedbackTitle));
                // True only if ApiClient reports that the request succeeded.
                success = ApiClient.getInstance().requestSucceeds(api);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
