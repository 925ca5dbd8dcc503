package com.altatro.recite.app.async.task;

/**
 * Runs a {@link TaskCallback} on the {@link TaskRunner}'s worker thread. A failing
 * doInBackground is printed and its onResult is not called; a cancelled task reports nothing.
 */
public final class BackgroundTask implements Runnable {
    private final TaskCallback callback;
    volatile long generation;
    private volatile boolean cancelled;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled || generation != TaskRunner.getInstance().generation;
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }
        Object result;
        try {
            if (callback instanceof PreExecuteTaskCallback) {
                ((PreExecuteTaskCallback) callback).onPreExecute();
            }
            result = callback.doInBackground();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (!isCancelled()) {
            callback.onResult(result);
        }
    }
}
