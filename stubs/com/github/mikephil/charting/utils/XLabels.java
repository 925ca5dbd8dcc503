/* Stand-in for MPAndroidChart 1.x's XLabels (no jar of that API to be had): position and colour. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class XLabels {
	public enum XLabelPosition {
		TOP, BOTTOM
	}

	public XLabelPosition position = XLabelPosition.TOP;
	public int textColor = Color.BLACK;

	public void setPosition(XLabelPosition position) {
		this.position = position;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
