/* Stand-in for MPAndroidChart 1.x's YLabels (no jar of that API to be had): colour and count. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class YLabels {
	public int textColor = Color.BLACK;
	public int labelCount = 6;

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setLabelCount(int count) {
		labelCount = count;
	}
}
