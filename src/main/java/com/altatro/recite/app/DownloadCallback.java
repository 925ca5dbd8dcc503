/*
 * Callback for one download's start, progress, success, cancel and error, where onError takes an
 * int code such as the five constants declared here.
 */
package com.altatro.recite.app;

public interface DownloadCallback {
        int ERROR_NOT_ENOUGH_GOLD = 1;
        int ERROR_LOGIN_NEEDED = 2;
        int STATUS_3 = 3;
        int ERROR_CANCELLED = 4;
        int ERROR_FAILED = 5;

        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onError(int errorType);

        boolean isCancelled();

        void onCancel();
    }
