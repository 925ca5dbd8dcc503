/*
 * Holds one queued download. The fields mirror a Download table row that DownloadHelper reads and
 * writes, while the notification exists only in memory for the running transfer.
 */
package com.altatro.recite.support.service.download;

public final class DownloadTask {


    private String id;
    private String name;
    private String url;
    private String path;
    /**
     * Expected total bytes. Zero means no size has been fetched yet, which makes download look it
     * up.
     */
    private int fileSize;
    /**
     * Whole percent from 0 to 100. DownloadService only raises it during a transfer, and
     * DownloadHelper resets it to 0.
     */
    private int progress;
    /**
     * Orders the queue, so the pending task with the newest createTime is downloaded first.
     */
    private long createTime;
    private DownloadNotification notification;
    /**
     * Below 3 means pending and 3 means done. The values come from DownloadService's states.
     */
    private int status;

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final int getFileSize() {
        return this.fileSize;
    }

    public final void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final DownloadNotification getNotification() {
        return this.notification;
    }

    public final void setNotification(DownloadNotification notification) {
        this.notification = notification;
    }
}
