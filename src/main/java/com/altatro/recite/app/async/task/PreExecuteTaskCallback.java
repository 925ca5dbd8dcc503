package com.altatro.recite.app.async.task;

/**
 * A {@link TaskCallback} that is told on the worker thread before its work starts.
 */
public interface PreExecuteTaskCallback extends TaskCallback {
    void onPreExecute();
}
