package com.altatro.recite.support;

public interface ReciteCallback {

    /**
     * Return true if callback is ready.
     */
    public boolean isReady();

    public void onBookComplete();

    public void onQueueChanged();
}
