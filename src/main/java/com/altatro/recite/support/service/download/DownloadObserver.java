/*
 * Adapts Observable callbacks to onTaskChanged, passing the task last stored in DownloadObservable
 * and ignoring the callback's arguments.
 */
package com.altatro.recite.support.service.download;

import java.util.Observable;
import java.util.Observer;

public abstract class DownloadObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        onTaskChanged(DownloadObservable.getInstance().getCurrent());
    }
    public abstract void onTaskChanged(DownloadTask task);
}
