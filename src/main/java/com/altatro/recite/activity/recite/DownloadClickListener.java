/*
 * Starts a background download of a local book when its download panel or button is tapped. A tap
 * first swaps the idle panel for the in-progress one, then the queued task on TaskRunner adds the
 * download and sets the refresh_notify preference, and DownloadConfirmRunnable is posted to the
 * activity's UI thread.
 */
package com.altatro.recite.activity.recite;

import android.view.View;

import com.altatro.recite.R;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.service.download.DownloadHelper;

final class DownloadClickListener implements View.OnClickListener {
	final BookEntity entity;
	final BookDetailActivity activity;
	private View downloadView;
	private View downloadingView;


	DownloadClickListener(BookDetailActivity activity, BookEntity entity,
			View downloadView, View downloadingView) {
		this.activity = activity;
		this.entity = entity;
		this.downloadView = downloadView;
		this.downloadingView = downloadingView;
	}


	@Override
	public void onClick(View v) {
		// 点击之后改变状态
		if (entity.isCustomizeBook()) {
			// Customized books cannot be downloaded this way, so the tap only shows a message and
			// leaves the panels as they are.
			UiUtils.showMessageDialog(activity,
					activity
							.getString(R.string.bookdetail_lb_download_not_support));
			return;
		}

		downloadView.setVisibility(View.GONE);
		downloadingView.setVisibility(View.VISIBLE);
		// 开始下载
		TaskRunner.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				clickForDownload();
			}
		});
	}


	/**
	 * Runs on TaskRunner, which is why the confirm dialog is posted back with runOnUiThread.
	 */
	protected void clickForDownload() {
		// 重新开始下载
		DownloadHelper.addDownload(activity, entity);
		PreferenceStore.getInstance().setBoolean(PreferenceStore.refresh_notify,
				true);
		activity.runOnUiThread(new DownloadConfirmRunnable(DownloadClickListener.this));
	}
}
