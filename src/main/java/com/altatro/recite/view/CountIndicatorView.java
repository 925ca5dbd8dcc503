/*
 * Draws a centred row of dots, one per item, with the selected index dark and the rest light; both
 * setters trigger a redraw.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** One dot per item, the selected one highlighted. */
public class CountIndicatorView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int itemCount;
	private int selectedIndex;

	public CountIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemCount(int count) {
		itemCount = count;
		invalidate();
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		invalidate();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (itemCount <= 0) {
			return;
		}
		// The dot radius is a quarter of the height and centres are four radii apart: width 200,
		// height 20 and 3 items give radius 5, step 20 and centres at 80, 100 and 120.
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (itemCount - 1)) / 2f;
		for (int i = 0; i < itemCount; i++) {
			// An index outside the range highlights no dot.
			paint.setColor(i == selectedIndex ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
