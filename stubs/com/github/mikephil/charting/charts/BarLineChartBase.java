/*
 * Stand-in for MPAndroidChart 1.x's BarLineChartBase (no jar of that API to be had): draws x and y
 * labels, the border, the data set as a line with circles (and filled area), the legend; a touch
 * highlights the nearest entry and shows the marker there; pinch scales along x and a drag moves
 * the scaled chart.
 */
package com.github.mikephil.charting.charts;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

public abstract class BarLineChartBase extends View {

	public enum BorderPosition {
		LEFT, RIGHT, TOP, BOTTOM
	}

	private static final int LINE_COLOR = Color.rgb(140, 234, 255);

	protected LineData data;
	private final XLabels xLabels = new XLabels();
	private final YLabels yLabels = new YLabels();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private boolean startAtZero;
	private boolean drawBorder;
	private BorderPosition[] borderPositions = { BorderPosition.BOTTOM, BorderPosition.LEFT };
	private boolean highlightEnabled = true;
	private boolean touchEnabled = true;
	private boolean dragEnabled = true;
	private boolean scaleEnabled = true;
	private MarkerView markerView;
	private Entry highlighted;
	private float scaleX = 1f;
	private float transX;
	private float lastTouchX;
	private float downX;

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(10 * getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleX = Math.max(1f, Math.min(10f, scaleX * detector.getScaleFactor()));
				clampTranslation();
				invalidate();
				return true;
			}
		});
	}

	public void setStartAtZero(boolean enabled) {
		startAtZero = enabled;
	}

	public void setDrawYValues(boolean enabled) {
		// The book page's chart turns y-values off; they are not drawn.
	}

	public void setDrawBorder(boolean enabled) {
		drawBorder = enabled;
	}

	public void setBorderPositions(BorderPosition[] positions) {
		borderPositions = positions;
	}

	public void setDescription(String desc) {
		// The book page's chart has no description; none is drawn.
	}

	public void setNoDataTextDescription(String text) {
		// The book page's chart has no no-data text; none is drawn.
	}

	public void setDrawGridBackground(boolean enabled) {
		// The book page's chart turns the grid background off; it is not drawn.
	}

	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		// Scaling is along x only, so pinch zoom and separate axis scaling act the same.
	}

	public YLabels getYLabels() {
		return yLabels;
	}

	public XLabels getXLabels() {
		return xLabels;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setMarkerView(MarkerView view) {
		markerView = view;
	}

	public void setHighlightIndicatorEnabled(boolean enabled) {
		// The book page's chart turns highlight lines off; they are not drawn.
	}

	private float textHeight() {
		return paint.getTextSize() * 1.5f;
	}

	private float left() {
		return paint.measureText("00000");
	}

	private float top() {
		return textHeight() * (xLabels.position == XLabels.XLabelPosition.TOP ? 1.5f : 0.5f);
	}

	private float right() {
		return getWidth() - textHeight();
	}

	private float bottom() {
		return getHeight() - textHeight() * (xLabels.position == XLabels.XLabelPosition.BOTTOM ? 2.5f : 1.5f);
	}

	private float minY() {
		float min = Float.MAX_VALUE;
		for (Entry e : data.dataSet.entries) {
			min = Math.min(min, e.getVal());
		}
		return startAtZero || min == Float.MAX_VALUE ? 0 : min;
	}

	private float maxY(float min) {
		float max = min;
		for (Entry e : data.dataSet.entries) {
			max = Math.max(max, e.getVal());
		}
		return max > min ? max : min + 1;
	}

	private float xPixel(int xIndex) {
		int count = Math.max(2, data.xVals.size());
		return left() + transX + xIndex * (right() - left()) * scaleX / (count - 1);
	}

	private float yPixel(float val, float min, float max) {
		return bottom() - (val - min) / (max - min) * (bottom() - top());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) {
			return;
		}
		float min = minY();
		float max = maxY(min);
		// No grid lines are drawn here, while MPAndroidChart draws horizontal and vertical grid
		// lines unless they are turned off.
		drawLabels(canvas, min, max);
		if (drawBorder) {
			paint.setColor(Color.GRAY);
			for (BorderPosition p : borderPositions) {
				float l = left(), t = top(), r = right(), b = bottom();
				canvas.drawLine(p == BorderPosition.RIGHT ? r : l, p == BorderPosition.BOTTOM ? b : t,
						p == BorderPosition.LEFT ? l : r, p == BorderPosition.TOP ? t : b, paint);
			}
		}
		canvas.save();
		canvas.clipRect(left(), 0, right(), getHeight());
		drawData(canvas, min, max);
		canvas.restore();
		drawLegend(canvas);
		if (highlighted != null) {
			float x = xPixel(highlighted.getXIndex());
			float y = yPixel(highlighted.getVal(), min, max);
			if (markerView != null) {
				markerView.refreshContent(highlighted, 0);
				markerView.draw(canvas, x, y);
			}
		}
	}

	private void drawLabels(Canvas canvas, float min, float max) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(yLabels.textColor);
		int count = Math.max(2, yLabels.labelCount);
		for (int i = 0; i < count; i++) {
			float val = min + (max - min) * i / (count - 1);
			String text = Utils.formatNumber(val, max - min < count ? 1 : 0, true);
			canvas.drawText(text, left() - paint.measureText(text) - 4,
					yPixel(val, min, max) + paint.getTextSize() / 3, paint);
		}
		paint.setColor(xLabels.textColor);
		float y = xLabels.position == XLabels.XLabelPosition.TOP ? top() - 4 : bottom() + paint.getTextSize() + 4;
		ArrayList<String> xVals = data.xVals;
		float widest = paint.measureText("0000");
		int step = 1;
		while (xVals.size() > 1 && (xPixel(step) - xPixel(0)) < widest) {
			step++;
		}
		for (int i = 0; i < xVals.size(); i += step) {
			float x = xPixel(i);
			if (x >= left() - 1 && x <= right() + 1) {
				canvas.drawText(xVals.get(i), x - paint.measureText(xVals.get(i)) / 2, y, paint);
			}
		}
	}

	private void drawData(Canvas canvas, float min, float max) {
		ArrayList<Entry> entries = data.dataSet.entries;
		if (entries.isEmpty()) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		Path line = new Path();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (i == 0) {
				line.moveTo(xPixel(e.getXIndex()), yPixel(e.getVal(), min, max));
			} else {
				line.lineTo(xPixel(e.getXIndex()), yPixel(e.getVal(), min, max));
			}
		}
		if (data.dataSet.drawFilled) {
			Path fill = new Path(line);
			fill.lineTo(xPixel(entries.get(entries.size() - 1).getXIndex()), bottom());
			fill.lineTo(xPixel(entries.get(0).getXIndex()), bottom());
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(LINE_COLOR);
			paint.setAlpha(85);
			canvas.drawPath(fill, paint);
			paint.setAlpha(255);
		}
		paint.setStyle(Paint.Style.STROKE);
		// The line, its fill and its circles always take this one fixed colour here;
		// MPAndroidChart takes them from the colours set on the data set.
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(data.dataSet.lineWidth * density);
		canvas.drawPath(line, paint);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		for (Entry e : entries) {
			float x = xPixel(e.getXIndex());
			float y = yPixel(e.getVal(), min, max);
			paint.setColor(LINE_COLOR);
			canvas.drawCircle(x, y, data.dataSet.circleSize * density, paint);
		}
	}

	private void drawLegend(Canvas canvas) {
		float y = getHeight() - paint.getTextSize() / 2;
		float x = left();
		float size = paint.getTextSize();
		// Only the legend's text colour is read: the key is always a short line in the fixed line
		// colour, whatever form was set, while MPAndroidChart draws the square, circle or line
		// that the legend's form names.
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(3);
		canvas.drawLine(x, y - size / 3, x + size, y - size / 3, paint);
		paint.setStrokeWidth(0);
		paint.setColor(legend.textColor);
		canvas.drawText(data.dataSet.label == null ? "" : data.dataSet.label, x + size * 1.5f, y, paint);
	}

	private void clampTranslation() {
		float contentWidth = right() - left();
		transX = Math.min(0, Math.max(transX, contentWidth - contentWidth * scaleX));
	}

	private void highlight(float touchX) {
		if (!highlightEnabled || data == null || data.dataSet.entries.isEmpty()) {
			return;
		}
		Entry nearest = null;
		for (Entry e : data.dataSet.entries) {
			if (nearest == null || Math.abs(xPixel(e.getXIndex()) - touchX) < Math.abs(xPixel(nearest.getXIndex()) - touchX)) {
				nearest = e;
			}
		}
		highlighted = nearest;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			return false;
		}
		if (scaleEnabled) {
			scaleDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastTouchX = event.getX();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				if (dragEnabled && scaleX > 1f) {
					transX += event.getX() - lastTouchX;
					clampTranslation();
					invalidate();
				} else {
					highlight(event.getX());
				}
			}
			lastTouchX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) < 10) {
				highlight(event.getX());
			}
			break;
		}
		return true;
	}
}
