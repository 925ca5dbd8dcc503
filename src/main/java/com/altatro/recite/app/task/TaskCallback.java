/*
 * Completion hook used as the callback type bound of CallbackTask.
 */
package com.altatro.recite.app.task;

public interface TaskCallback<T> {
    public void onComplete();
}
