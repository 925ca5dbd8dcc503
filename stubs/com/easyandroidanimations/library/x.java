/* Stand-in for easyandroidanimations' (obfuscated) shake: a(int) shakes, a(long) ms per shake. */
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class x extends a_2 {
	private final View view;
	private int count = 1;
	private long duration = 300;

	public x(View view) {
		this.view = view;
	}

	public x a(int count) {
		this.count = count;
		return this;
	}

	public x a(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void a() {
		float d = view.getWidth() / 10f + 1;
		ObjectAnimator shake = ObjectAnimator.ofFloat(view, "translationX", 0, d, -d, d, -d, 0);
		shake.setRepeatCount(count - 1);
		shake.setDuration(duration);
		start(shake);
	}
}
