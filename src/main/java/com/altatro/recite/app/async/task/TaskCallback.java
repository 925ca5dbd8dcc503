package com.altatro.recite.app.async.task;

/**
 * Work run by {@link BackgroundTask}: both methods run on the runner's worker thread.
 */
public interface TaskCallback {
    Object doInBackground();

    void onResult(Object result);
}
