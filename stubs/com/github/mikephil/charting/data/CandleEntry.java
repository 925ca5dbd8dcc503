/* Stand-in for MPAndroidChart 1.x's CandleEntry (no jar of that API to be had): an entry with its high. */
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
	private final float high;

	public CandleEntry(int xIndex, float high) {
		super(high, xIndex);
		this.high = high;
	}

	public float getHigh() {
		return high;
	}
}
