/*
 * Stand-in for ShowcaseView's (obfuscated) listener holder, which is not to be had as a jar: only
 * the callback the app uses, called when a guide is tapped.
 */
package com.espian.showcaseview;

public final class c_2 {
	private c_2() {
	}

	public interface b_2 {
		void a();
	}
}
