/* Stand-in for MPAndroidChart 1.x's LineData (no jar of that API to be had): x labels and one data set. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData {
	public final ArrayList<String> xVals;
	public final LineDataSet dataSet;

	public LineData(ArrayList<String> xVals, LineDataSet dataSet) {
		this.xVals = xVals;
		this.dataSet = dataSet;
	}
}
