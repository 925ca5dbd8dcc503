/*
 * Stand-in for ShowcaseView's listener holder, which is not to be had as a jar: only the callback
 * the app uses, called when a guide is tapped.
 */
package com.espian.showcaseview;

public final class ShowcaseViews {
	private ShowcaseViews() {
	}

	public interface OnShowcaseAcknowledged {
		void onShowCaseAcknowledged();
	}
}
