/*
 * Lets a test start a download and then block until it ends, reading the single outcome the
 * callbacks record.
 */
package com.altatro.recite.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A download callback that keeps how the download ended: "ok", "error N" or "cancel". */
final class DownloadEnd implements DownloadCallback {
    /**
     * A capacity of 1 holds exactly one ending. A second add on the full queue would throw
     * IllegalStateException.
     */
    private final BlockingQueue<String> end = new ArrayBlockingQueue<String>(1);

    public void onStart() {
    }

    public void onProgress(int progress) {
    }

    public void onSuccess() {
        end.add("ok");
    }

    public void onError(int errorType) {
        end.add("error " + errorType);
    }

    public boolean isCancelled() {
        return false;
    }

    public void onCancel() {
        end.add("cancel");
    }

    /**
     * Waits up to 20 seconds for the ending and returns null if none arrived.
     */
    String await() throws InterruptedException {
        return end.poll(20, TimeUnit.SECONDS);
    }
}
