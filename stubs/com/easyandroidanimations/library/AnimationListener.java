/* Stand-in for easyandroidanimations' end listener: called once when an animation ends. */
package com.easyandroidanimations.library;

public interface AnimationListener {
	void onAnimationEnd();
}
