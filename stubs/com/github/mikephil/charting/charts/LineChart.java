/* Stand-in for MPAndroidChart 1.x's LineChart (no jar of that API to be had): see BarLineChartBase. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase {

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the data to draw; null clears the chart. */
	public void setData(LineData data) {
		this.data = data;
	}
}
