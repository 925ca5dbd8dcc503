package com.altatro.recite.app;

/**
 * Reports download progress and outcome; onError receives an int error type.
 */
public interface DownloadCallback {
        int STATUS_1 = 1;
        int STATUS_2 = 2;
        int STATUS_3 = 3;
        int STATUS_4 = 4;
        int STATUS_5 = 5;

        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onError(int errorType);

        boolean isCancelled();

        void onCancel();
    }
