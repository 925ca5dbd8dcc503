/* Stand-in for easyandroidanimations' shake: setNumOfShakes shakes, setDuration ms per shake. */
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class ShakeAnimation extends Animation {
	private final View view;
	private int count = 1;
	private long duration = 300;

	public ShakeAnimation(View view) {
		this.view = view;
	}

	public ShakeAnimation setNumOfShakes(int count) {
		this.count = count;
		return this;
	}

	public ShakeAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void animate() {
		float d = view.getWidth() / 10f + 1;
		ObjectAnimator shake = ObjectAnimator.ofFloat(view, "translationX", 0, d, -d, d, -d, 0);
		shake.setRepeatCount(count - 1);
		shake.setDuration(duration);
		start(shake);
	}
}
