/* Stand-in for MPAndroidChart 1.x's Legend (no jar of that API to be had): form and colour. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class Legend {
	public enum LegendForm {
		SQUARE, CIRCLE, LINE
	}

	public LegendForm form = LegendForm.SQUARE;
	public int textColor = Color.BLACK;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
