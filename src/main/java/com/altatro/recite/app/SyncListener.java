/*
 * Pair of hooks marking when a sync starts and when it finishes.
 */
package com.altatro.recite.app;

public interface SyncListener {
    void onStart();

    void onFinish();
}
