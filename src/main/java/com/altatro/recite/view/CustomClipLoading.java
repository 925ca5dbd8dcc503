/*
 * Shows one of three system icons for a load state; while loading, it wraps the icon in a
 * ClipDrawable and a self-reposting runnable raises its level, revealing the icon from the bottom.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

/** Status icon of a cached book: failure icon, progressively revealed icon while loading, full icon. */
public class CustomClipLoading extends ImageView {

	public enum LoadingStatus {
		STATUS_FAIL, STATUS_LOADING, STATUS_COMPLETE
	}

	private static final long STEP_MS = 50;
	private static final int STEP_LEVEL = 500;

	private ClipDrawable clip;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// ClipDrawable levels run from 0 to 10000; adding 500 every 50 ms fills it in 20
			// steps, about one second, and 9500 + 500 wraps to 0 to start over.
			clip.setLevel((clip.getLevel() + STEP_LEVEL) % 10000);
			postDelayed(this, STEP_MS);
		}
	};

	public CustomClipLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStatus(LoadingStatus status) {
		// Stops any running loop first so only one runnable is posted at a time.
		stopLoading();
		if (status == LoadingStatus.STATUS_LOADING) {
			clip = new ClipDrawable(getResources().getDrawable(android.R.drawable.stat_sys_download_done),
					Gravity.BOTTOM, ClipDrawable.VERTICAL);
			setImageDrawable(clip);
			post(step);
		} else {
			setImageResource(status == LoadingStatus.STATUS_COMPLETE ? android.R.drawable.stat_sys_download_done
					: android.R.drawable.stat_notify_error);
		}
	}

	public void stopLoading() {
		removeCallbacks(step);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopLoading();
		super.onDetachedFromWindow();
	}
}
