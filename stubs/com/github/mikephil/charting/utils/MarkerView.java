/*
 * Stand-in for MPAndroidChart 1.x's MarkerView (no jar of that API to be had): a layout shown at
 * the highlighted entry, moved by its offsets.
 */
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {
	private float xOffset;
	private float yOffset;

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this, true);
		measureAndLayout();
	}

	public abstract void refreshContent(Entry entry, int dataSetIndex);

	public void setOffsets(float x, float y) {
		xOffset = x;
		yOffset = y;
	}

	void measureAndLayout() {
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Draws the marker with its offsets from the given point of the chart. */
	public void draw(Canvas canvas, float x, float y) {
		measureAndLayout();
		canvas.save();
		canvas.translate(x + xOffset, y + yOffset);
		draw(canvas);
		canvas.restore();
	}
}
