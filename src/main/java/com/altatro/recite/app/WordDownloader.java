/*
 * Downloads a book's words on a new thread per call. When ReciteCache reports a words database for
 * the book and no forced download was asked for, the callback gets onSuccess at once. Otherwise a
 * book-specific URL, the book directory and the callback go to ApiClient.downloadFile. The worker
 * field keeps only the latest thread, which cancel interrupts.
 */
package com.altatro.recite.app;

/**
 * 生词本没下载单词时下载单词
 */
public final class WordDownloader {
    private Thread worker;

    /**
     * 开启下载
     * @param bookId 生词本id
     * @param callback 下载结果回调
     */
    public final void download(final String bookId, final DownloadCallback callback) {
        download(bookId, false, callback);
    }

    /**
     * 开启下载
     * @param bookId 生词本id
     * @param forceDownload 是否强制下载，默认情况下如果文件已经下载则不会再次下载
     * @param callback 下载结果回调
     */
    public final void download(final String bookId, final boolean forceDownload, final DownloadCallback callback) {
        worker = new Thread(new Runnable() {
            @Override
            public final void run() {
                // onStart fires on the worker thread before the cache check, so it comes before
                // onSuccess on the cached path too.
                callback.onStart();
                try {
                    if (ReciteCache.hasWordsDb(bookId) && !forceDownload) {
                        callback.onSuccess();
                    } else {
                        String url = String.format("http://api.dictionary.example/api/v2/studyword/getwords?bookid=%s&iszip=true", bookId);
                        ApiClient.getInstance().downloadFile(url, ReciteCache.getBookDir(bookId), true, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * 取消下载
     */
    public final void cancel() {
        if (worker != null) worker.interrupt();
    }
}
