package com.altatro.recite.support;

public interface SyncCallback {

    /**
     * Return true if callback is ready.
     */
    public boolean isReady();

    public void onSuccess();

    public void onFailure();
}
