/*
 * Draws a toggle switch from bitmaps: the track at the origin and the thumb shifted right by
 * offset, with the view sized exactly to the track bitmap. A press records where it started and
 * whether it landed on the thumb; moves drag the thumb. On release, the thumb's position decides
 * the state if the finger moved more than one pixel. Otherwise the press stays clickable and the
 * click listener flips the state. updateState snaps the thumb to either end, swaps the track
 * bitmap and notifies the listener. refresh clamps offset to the range 0 to maxOffset and redraws.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.altatro.recite.R;

public class SwitchButton extends View implements View.OnClickListener {
	private Paint paint;
	private Bitmap thumb;
	private Bitmap thumbNormal, thumbPressed;
	private Bitmap track;
	private Bitmap trackOn, trackOff;
	private boolean checked = false;
	/**
	 * Horizontal thumb position in pixels, kept between 0 and maxOffset by refresh.
	 */
	private float offset;
	private int maxOffset;
	private int lastX;
	private int downX;
	/**
	 * Becomes false once the finger has moved more than 1 px from downX. onClick then ignores the
	 * tap, and the release applies the drag result instead.
	 */
	private boolean clickable = true;
	/**
	 * Dragging moves the thumb and changes the state on release only when the press began on the
	 * thumb.
	 */
	private boolean touchedThumb = true;
	private OnStateChangeListener listener;

	/* interface for listening button changing event */
	public interface OnStateChangeListener {
		void onStateChanged(boolean toggleState);
	}

	public SwitchButton(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public SwitchButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public SwitchButton(final Context context) {
		super(context);
		this.init();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawBitmap(track, 0, 0, paint);
		canvas.drawBitmap(thumb, offset, 0, paint);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// The measure specs are ignored, and the view always takes the track bitmap's size.
		setMeasuredDimension(track.getWidth(), track.getHeight());
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);

		thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_thumb_activited);
		thumbNormal = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_thumb_activited);
		thumbPressed = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_thumb_activited);
		track = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_track);
		trackOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_track_activited);
		trackOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_track);

		// The distance the thumb can travel. For example, a 100 px track with a 40 px thumb gives
		// 60.
		maxOffset = track.getWidth() - thumb.getWidth();

		setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// super.onTouchEvent does the click detection that leads to onClick, and returning true
		// keeps this view receiving the rest of the gesture.
		super.onTouchEvent(event);

		switch (event.getAction()) {

		/* change the bitmap to the hold on state */
		case MotionEvent.ACTION_DOWN:
			downX = lastX = (int) event.getX();
			clickable = true;
			thumb = thumbPressed;
			touchedThumb = isTouchOnThumb(event);
			break;

		/* change the bitmap back to the normal one */
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (!clickable) {
				if (touchedThumb) {
					// Uses integer division, so with maxOffset 60 the threshold is 20, and a thumb
					// dragged to 20 px or more ends checked. A cancelled gesture is judged the
					// same way as a release.
					if (offset >= maxOffset / 3) {
						checked = true;
					} else {
						checked = false;
					}
					updateState();
				}
			}
			thumb = thumbNormal;
			break;

		case MotionEvent.ACTION_MOVE:
			// The step since the previous event, truncated to whole pixels. The 1 px test below
			// measures from downX, so it uses the total movement and not this step.
			final int distance = (int) (event.getX() - lastX);
			lastX = (int) event.getX();
			if (touchedThumb) {
				offset += distance;
			}
			if (Math.abs(event.getX() - downX) > 1) {
				clickable = false;
			}
			break;
		}
		refresh();
		return true;
	}

	/* this method would be called when a state changed occurs */
	private void updateState() {
		if (checked) {
			offset = maxOffset;
			track = trackOn;
			/* callback the listener */
			if (listener != null) {
				listener.onStateChanged(true);
			}
		} else {
			track = trackOff;
			offset = 0;
			/* callback the listener */
			if (listener != null) {
				listener.onStateChanged(false);
			}
		}
		refresh();
	}

	private void refresh() {
		if (offset < 0) {
			offset = 0;
		}

		if (offset > maxOffset) {
			offset = maxOffset;
		}

		invalidate();
	}

	/**
	 * An unchecked thumb sits at the left, so x up to the thumb width counts. A checked thumb sits
	 * at the right, so with a 100 px view and a 40 px thumb, x must exceed 60.
	 */
	private boolean isTouchOnThumb(final MotionEvent event) {
		final int thumbW = thumb.getWidth();
		final int switchBtnWidth = getWidth();
		final int x = (int) event.getX();
		if (checked) {
			return switchBtnWidth - thumbW < x;
		} else {
			return x <= thumbW;
		}
	}

	/* the following two methods must be called in the UI thread */
	public final void check() {
		// Does nothing when already checked, so the listener fires only on a real change. uncheck
		// works the same way, while setChecked always notifies.
		if (!checked) {
			checked = true;
			updateState();
		}
	}

	public final void uncheck() {
		if (checked) {
			checked = false;
			updateState();
		}
	}

	@Override
	public void onClick(final View view) {
		// Ignores the click that follows a drag, because the release has already set the state.
		if (clickable) {
			checked = !checked;
			updateState();
		}
	}

	public final void setChecked(final boolean checked) {
		this.checked = checked;
		updateState();
	}

	public final boolean isChecked() {
		return checked;
	}

	/* this method registers a listener to listen the button changing event */
	public final void setOnStateChangeListener(
			final OnStateChangeListener listener) {
		this.listener = listener;
	}
}
