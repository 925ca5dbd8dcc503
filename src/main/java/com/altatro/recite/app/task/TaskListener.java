/*
 * Receives start and result notifications from ListenerTask on the UI thread.
 */
package com.altatro.recite.app.task;

public interface TaskListener<T> {
    public void onStart();

    public void onResult(T result);
}
