/*
 * Receives ObservableScrollView's scroll offsets, drag directions and idle signals.
 */
package com.altatro.recite.view.observablescrollview;

public interface OnScrollListener {
	void onScrollChanged(int scrollY);

	void onScrollStateChanged(ScrollState state);

	void onScrollIdle();
}
