/*
 * Wraps screen content in a FrameLayout that switches between a content child, a progress child
 * and an error child. The constructor inflates progress_layout into the view, then appends a
 * progress layout and an error layout, each taken from the progressLayout and errorLayout
 * attributes or their defaults. initViews binds the three fields by child position 0, 1 and 2, so
 * it must run before showContent or showProgress, which use those fields. On API 13 and later both
 * methods fade the views over the platform's short animation time; on older versions they only
 * switch visibility.
 */
package com.altatro.recite.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.altatro.recite.R;

public class ProgressStateView extends FrameLayout {
	private View contentView;
	private View progressView;
	private View errorView;

	public ProgressStateView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true here, so the views in progress_layout become the first children,
		// ahead of the two views added below.
		layoutInflater.inflate(R.layout.progress_layout, this, true);
		final TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressStateView);
		final int progressId = ta.getResourceId(
				R.styleable.ProgressStateView_progressLayout,
				R.layout.progress_default);
		// Inflating with attachToRoot false and then calling addView appends the progress view
		// after every child already present.
		addView(layoutInflater.inflate(progressId, this, false));
		final int errorId = ta
				.getResourceId(
						R.styleable.ProgressStateView_errorLayout,
						R.layout.error_default);
		addView(layoutInflater.inflate(errorId, this, false));
		// The TypedArray is recycled only after both resource ids have been read from it.
		ta.recycle();
	}

	/**
	 * Binds by position only, so changing how many views progress_layout adds, or the order of
	 * addView calls, shifts which view each field receives.
	 */
	public final void initViews() {
		contentView = getChildAt(0);
		progressView = getChildAt(1);
		errorView = getChildAt(2);
	}

	@TargetApi(13)
	public final void showContent(final boolean gone) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade starts and set again in onAnimationEnd.
			// setListener replaces any listener left by an earlier call, so only the latest
			// requested state is applied when the fade ends.
			errorView.setVisibility(gone ? View.GONE : View.VISIBLE);
			errorView.animate().setDuration(shortAnimTime)
					.alpha(gone ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							errorView.setVisibility(gone ? View.GONE
									: View.VISIBLE);
						}
					});

			contentView.setVisibility(gone ? View.VISIBLE : View.GONE);
			contentView.animate().setDuration(shortAnimTime)
					.alpha(gone ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							contentView.setVisibility(gone ? View.VISIBLE
									: View.GONE);
						}
					});

			progressView.setVisibility(View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(0)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							progressView.setVisibility(View.GONE);
						}
					});
		} else {
			contentView.setVisibility(gone ? View.VISIBLE : View.GONE);
			errorView.setVisibility(gone ? View.GONE : View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

	@TargetApi(13)
	public final void showProgress() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			errorView.setVisibility(View.GONE);
			errorView.animate().setDuration(shortAnimTime).alpha(0)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							errorView.setVisibility(View.GONE);
						}
					});

			contentView.setVisibility(View.GONE);
			contentView.animate().setDuration(shortAnimTime).alpha(0)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							contentView.setVisibility(View.GONE);
						}
					});

			progressView.setVisibility(View.VISIBLE);
			progressView.animate().setDuration(shortAnimTime).alpha(1)
					.setListener(new AnimatorListenerAdapter() {
						public void onAnimationEnd(final Animator animation) {
							progressView.setVisibility(View.VISIBLE);
						}
					});
		} else {
			contentView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}
	}
}
