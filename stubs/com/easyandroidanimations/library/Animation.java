/*
 * Stand-in for easyandroidanimations' base animation, over android.animation (the library is not
 * to be had as a jar): setListener sets the end listener, animate starts.
 */
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public abstract class Animation {
	private AnimationListener listener;

	public Animation setListener(AnimationListener l) {
		listener = l;
		return this;
	}

	public abstract void animate();

	void start(Animator animator) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
		animator.start();
	}
}
