/*
 * Passes each scroll offset to an OnScrollListener as it changes. When a touch ends, it reports
 * the drag direction by comparing the offset at lift with the offset recorded at touch down. It
 * signals idle once no scroll change has happened for IDLE_DELAY_MS.
 */
package com.altatro.recite.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView reporting every scroll position, the direction of each drag when the finger lifts,
 * and when scrolling has settled.
 */
public class ObservableScrollView extends ScrollView {

	private static final long IDLE_DELAY_MS = 100;

	private OnScrollListener scrollListener;
	private int downScrollY;

	/**
	 * Each scroll change removes the pending check and posts a new one, so it runs only 100 ms
	 * after the last change, including changes from a fling after the finger is up.
	 */
	private final Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			if (scrollListener != null) {
				scrollListener.onScrollIdle();
			}
		}
	};

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(t);
		}
		removeCallbacks(idleCheck);
		postDelayed(idleCheck, IDLE_DELAY_MS);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Recorded here too because a child that takes the DOWN keeps it from reaching
			// onTouchEvent.
			downScrollY = getScrollY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downScrollY = getScrollY();
		}
		boolean handled = super.onTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scrollListener != null) {
			int y = getScrollY();
			// Example: down at 200 and lift at 350 gives UP, lift at 120 gives DOWN, and lift at
			// 200 gives STOP, as does a plain tap.
			scrollListener.onScrollStateChanged(y > downScrollY ? ScrollState.UP
					: y < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
		}
		return handled;
	}
}
