/*
 * Feeds every touch to a GestureDetector and calls the listener on a double tap.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Container that reports a double tap on its area while its children keep their own taps. */
public class DoubleTapView extends FrameLayout {

	public interface DoubleTapListener {
		void onDoubleTap();
	}

	private DoubleTapListener doubleTapListener;
	private final GestureDetector detector;

	public DoubleTapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null) {
					doubleTapListener.onDoubleTap();
				}
				return true;
			}
		});
	}

	public void setDoubleTapListener(DoubleTapListener l) {
		doubleTapListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		// Returning false lets children still get the events; the detector only watches them.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		// Returning true keeps the later events of a gesture coming here when no child takes them,
		// which the detector needs in order to see the second tap.
		return true;
	}
}
