/* Stand-in for MPAndroidChart 1.x's LineDataSet (no jar of that API to be had): entries and their look. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet {
	public final ArrayList<Entry> entries;
	public final String label;
	public float lineWidth = 1f;
	public float circleSize = 3f;
	public boolean drawFilled;

	public LineDataSet(ArrayList<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setCircleSize(float size) {
		circleSize = size;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}
}
