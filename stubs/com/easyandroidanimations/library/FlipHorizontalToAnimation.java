/*
 * Stand-in for easyandroidanimations' flip: the view turns about its vertical axis the given
 * number of half turns and ends showing the flip-to view.
 */
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class FlipHorizontalToAnimation extends Animation {
	private static final long HALF_TURN_MS = 150;

	private final View view;
	private View target;
	private int halfTurns = 1;
	private TimeInterpolator interpolator;

	public FlipHorizontalToAnimation(View view) {
		this.view = view;
		this.target = view;
	}

	public FlipHorizontalToAnimation setFlipToView(View target) {
		this.target = target;
		return this;
	}

	public FlipHorizontalToAnimation setHalfTurns(int halfTurns) {
		this.halfTurns = halfTurns;
		return this;
	}

	public FlipHorizontalToAnimation setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	@Override
	public void animate() {
		ObjectAnimator flip = ObjectAnimator.ofFloat(view, "rotationY", 0, 180f * halfTurns);
		flip.setDuration(HALF_TURN_MS * halfTurns);
		if (interpolator != null) {
			flip.setInterpolator(interpolator);
		}
		flip.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setRotationY(0);
				target.setVisibility(View.VISIBLE);
			}
		});
		start(flip);
	}
}
