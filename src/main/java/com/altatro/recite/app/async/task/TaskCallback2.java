package com.altatro.recite.app.async.task;

/**
 * A {@link TaskCallback} that is told on the worker thread before its work starts.
 */
public interface TaskCallback2 extends TaskCallback {
    void onPreExecute();
}
