/*
 * Shows either a circular progress bar or a line of text, using the two views from
 * view_textviewwithcircleprogress. Only the two-argument constructor inflates and binds the views;
 * with the one-argument constructor both fields stay null, so showText then fails and getText
 * returns null.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altatro.recite.R;

public class TextViewWithCircleProgress extends FrameLayout {

	private TextView textView;
	private ProgressBar progressBar;

	public TextViewWithCircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_textviewwithcircleprogress, this, true);
		
		textView   = (TextView)   findViewById(R.id.c_v_text);
		progressBar = (ProgressBar)findViewById(R.id.c_v_pro);
	}

	public TextViewWithCircleProgress(Context context) {
		super(context);
	}

	/**
	 * Sets the text, then shows the text view and hides the progress bar.
	 */
	public final void showText(String text) {
		textView.setText(text);
		
		textView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	public final String getText() {
		// Returns null when the text view was never bound or reading it throws.
		try {
			if (textView != null)
				return textView.getText().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
