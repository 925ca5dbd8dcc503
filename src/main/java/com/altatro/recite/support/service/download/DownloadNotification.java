/*
 * Shows a book download in the status bar under a notification id taken from the hash code of the
 * task id, so each notification for one book replaces the previous one, and cancel removes
 * whichever is showing. One constructor posts a progress view at 0%, and the other posts an error
 * icon with a given title. Both post at once, and tapping either opens BookDetailActivity for the
 * book, which is loaded from PreferenceStore with isOnline cleared and the downloadAction flag
 * set. updateProgress redraws the bar and reposts the notification.
 */
package com.altatro.recite.support.service.download;

import com.altatro.recite.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.altatro.recite.activity.recite.BookDetailActivity;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.support.entities.BookEntity;

public class DownloadNotification {
    private Notification notification;
    private NotificationManager manager;
    private Context context;
    private DownloadTask task;
    private int lastProgress;

    public DownloadNotification(DownloadTask task, Context context) {
        this.task =  task;
        Intent intent = new Intent(context, DownloadNotification.class);
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        notification = new Notification(android.R.drawable.stat_sys_download, context.getString(R.string.image_notification_startdownload) + task.getName() + "\"", System.currentTimeMillis());
        // Ongoing notifications cannot be swiped away, so DownloadService cancels each one itself.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download_progress);
        notification.contentIntent = pIntent;
        notification.contentView.setTextViewText(R.id.title, context.getString(R.string.image_notification_download) + task.getName() + "\"");
        // The bar runs from 0 to 100, the same scale as the percent that DownloadService passes to
        // updateProgress.
        notification.contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
        notification.contentView.setTextViewText(R.id.progress_text, "0%");
        Intent show = new Intent(context, BookDetailActivity.class);
        BookEntity book = PreferenceStore.getInstance().getBook(this.task.getId());
        book.isOnline = false;
        show.putExtra("show_book_entity", book);
        show.putExtra("downloadAction", true);
        // Replaces the content intent set above. Using the id hash as request code keeps each
        // book's PendingIntent distinct, because extras alone do not make PendingIntents differ.
        notification.contentIntent = PendingIntent.getActivity(context, this.task.getId().hashCode(), show, 0);
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(task.getId().hashCode(), notification);
    }

    /**
     * Posts a failure notice in the same slot as the book's progress notification, replacing it.
     * No progress bar values are set.
     */
    public DownloadNotification(DownloadTask downloadTask, Context context, String title) {
        this.task =  downloadTask;
        Intent intent = new Intent(context, DownloadNotification.class);
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        notification = new Notification(android.R.drawable.stat_notify_error, title + "\"", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download_progress);
        notification.contentIntent = pIntent;
        notification.contentView.setTextViewText(R.id.title, downloadTask.getName() + "\"" + "  " + title);
        Intent show = new Intent(context, BookDetailActivity.class);
        BookEntity book = PreferenceStore.getInstance().getBook(this.task.getId());
        book.isOnline = false;
        show.putExtra("show_book_entity", book);
        show.putExtra("downloadAction",true);
        notification.contentIntent = PendingIntent.getActivity(context, this.task.getId().hashCode(), show, 0);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(downloadTask.getId().hashCode(), notification);
    }

    public final void show() {
        manager.notify(task.getId().hashCode(), notification);
    }

    /**
     * Expects a whole percent. Each call reposts the notification, and DownloadService calls it
     * only when the percent rises.
     */
    public final void updateProgress(int progress) {
        notification.contentView.setProgressBar(R.id.progress_bar, 100, progress, false);
        notification.contentView.setTextViewText(R.id.progress_text, String.valueOf(progress) + "%");
        manager.notify(task.getId().hashCode(), notification);
    }

    public final void cancel() {
        manager.cancel(task.getId().hashCode());
    }
}
