/*
 * Stand-in for easyandroidanimations' (obfuscated) base animation, over android.animation (the
 * library is not to be had as a jar): a(b_2) sets the end listener, a() starts.
 */
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public abstract class a_2 {
	private b_2 listener;

	public a_2 a(b_2 l) {
		listener = l;
		return this;
	}

	public abstract void a();

	void start(Animator animator) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null) {
					listener.a();
				}
			}
		});
		animator.start();
	}
}
