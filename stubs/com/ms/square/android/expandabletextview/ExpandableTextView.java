/*
 * Stand-in for ExpandableTextView (AAR only, not to be had as a jar): a text collapsed to a few
 * lines and a toggle line below it; a tap expands or collapses it.
 */
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 4;

	private final TextView textView;
	private final TextView toggleView;
	private boolean collapsed = true;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		textView = new TextView(context);
		toggleView = new TextView(context);
		addView(textView);
		addView(toggleView);
		setOnClickListener(this);
		apply();
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		collapsed = true;
		apply();
	}

	@Override
	public void onClick(View v) {
		collapsed = !collapsed;
		apply();
	}

	private void apply() {
		textView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
		toggleView.setText(collapsed ? "\u25BC" : "\u25B2");
	}
}
