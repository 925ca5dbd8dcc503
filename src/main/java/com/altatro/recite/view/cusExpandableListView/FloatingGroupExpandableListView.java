/*
 * Draws a copy of the topmost visible expanded group's header over the top edge of the list once
 * that header has begun to scroll off, and lets a tap on the copy collapse or expand the group.
 * dispatchDraw decides after each draw which group is pinned and where, and stores this in
 * floatingGroup, floatingTop and floatingView. dispatchTouchEvent then tests touches against that
 * stored state, so touch handling follows the most recent draw.
 */
package com.altatro.recite.view.cusExpandableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose topmost visible group keeps its header pinned at the top while its
 * children scroll; a tap on the pinned header expands or collapses that group.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

	private FloatingGroupAdapter adapter;
	private View floatingView;
	/**
	 * Group drawn as the pinned header in the last draw, or -1 when none was drawn; touches hit
	 * the header only when it is 0 or more.
	 */
	private int floatingGroup = -1;
	private int floatingTop;
	private boolean touchOnFloating;

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drops the cached header so that a view built by the previous adapter is not handed to the
	 * new one as convertView.
	 */
	public void setAdapter(FloatingGroupAdapter adapter) {
		this.adapter = adapter;
		floatingView = null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		floatingGroup = -1;
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		long first = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(first);
		if (getPackedPositionType(first) == PACKED_POSITION_TYPE_NULL || group < 0
				|| !isGroupExpanded(group)) {
			return;
		}
		// A group row that is first on screen and still fully in view needs no copy on top of it.
		if (getPackedPositionType(first) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0) {
			return;
		}
		floatingView = adapter.getGroupView(group, true, floatingView, this);
		// Exact list width and unbounded height, so the header keeps its natural height.
		floatingView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		floatingView.layout(0, 0, getWidth(), floatingView.getMeasuredHeight());
		floatingTop = 0;
		// The next group's header pushes the pinned one up.
		if (group + 1 < adapter.getGroupCount()) {
			int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - getFirstVisiblePosition();
			if (next >= 0 && next < getChildCount()) {
				// Example: a header 60 px tall with the next group's row top at 40 px gives min(0,
				// 40 - 60) = -20, so the copy is drawn 20 px above the edge; with the row at 100
				// px it stays at 0.
				floatingTop = Math.min(0, getChildAt(next).getTop() - floatingView.getMeasuredHeight());
			}
		}
		floatingGroup = group;
		canvas.save();
		canvas.translate(0, floatingTop);
		floatingView.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean onFloating = floatingGroup >= 0 && floatingView != null
				&& ev.getY() < floatingTop + floatingView.getHeight();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchOnFloating = onFloating;
			break;
		case MotionEvent.ACTION_UP:
			// A tap counts only when both the down and the up fall on the pinned header. After a
			// collapse the group is selected so that the list brings its row into view.
			if (touchOnFloating && onFloating) {
				touchOnFloating = false;
				int group = floatingGroup;
				if (isGroupExpanded(group)) {
					collapseGroup(group);
					setSelectedGroup(group);
				} else {
					expandGroup(group);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			touchOnFloating = false;
			break;
		}
		// Each event of a gesture that began on the header is kept from the list; the next DOWN
		// resets the flag.
		if (touchOnFloating) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
