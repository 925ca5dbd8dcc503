/*
 * Shows the download dialog after a download has been queued, with background and cancel choices.
 * Opening it sets downloadInBackground, which makes the activity's download observer push progress
 * into this dialog. Choosing background clears the flag and toasts, so the observer returns to the
 * panel. Choosing cancel removes the book's download, clears the flag and re-posts the cached
 * state so the panels match it.
 */
package com.altatro.recite.activity.recite;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadService;
import com.altatro.recite.support.service.download.DownloadTask;
import com.altatro.recite.view.ToastHelper;

final class DownloadConfirmRunnable implements Runnable {
	final DownloadClickListener parent;


	DownloadConfirmRunnable(DownloadClickListener parent) {
		this.parent = parent;
	}


	@Override
	public void run() {
		final BookDetailActivity activity = parent.activity;
		// No dialog appears if the activity is already finishing, and the flag is then left
		// unchanged.
		if (!activity.isFinishing()) {
			activity.downloadInBackground = true;
			String title = String.format(
					activity.getString(R.string.download_format),
					parent.entity.name);
			String background = activity.getString(R.string.download_button_background);
			String cancel = activity.getString(R.string.download_button_cancel);
			// 显示下载进度对话框
			activity.showDownloadDialog(title, background, cancel,
						new SyncListener() {
		
							@Override public void onStart() {
								activity.downloadInBackground = false;
								// 需要继续下载
								ToastHelper
										.showInfoToast(
												activity.getApplicationContext(),
												activity.getString(R.string.download_images_add_toast));
							}
		
							@Override public void onFinish() {
								// 暂时不下载
								String downloadBookId = parent.entity.id;
								DownloadHelper.cancelDownload(downloadBookId);
								activity.downloadInBackground = false;
								activity.postDownloadStatus(parent.entity);
							}
			});
		}
	}
}
