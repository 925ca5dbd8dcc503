/*
 * Process-wide holder of the task being downloaded, which observers read back when they are
 * notified. publish both stores the task and notifies, while setCurrent only stores it.
 */
package com.altatro.recite.support.service.download;

import java.util.Observable;

public final class DownloadObservable extends Observable {
        private static DownloadObservable instance;
        private DownloadTask current;

        public static DownloadObservable getInstance() {
            if (instance == null) {
                instance = new DownloadObservable();
            }
            return instance;
        }

        public final void setCurrent(DownloadTask task) {
            this.current = task;
        }

        public final synchronized void publish(DownloadTask task) {
            this.current = task;
            // Observers run on the caller's thread, usually the download worker, and only after
            // setChanged.
            this.setChanged();
            this.notifyObservers();
        }

        public final DownloadTask getCurrent() {
            return this.current;
        }
    }
