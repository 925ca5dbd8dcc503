package com.altatro.recite.view.guide;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altatro.recite.R;
import com.espian.showcaseview.ShowcaseViews;

/**
 * Full-screen translucent mask over a screen with the guide text of a mode: 0 main screen, 1 swipe
 * the examples, 2 bottom settings, 3 book detail. A tap calls the listener, or closes it without one.
 */
public class GuideDialog extends Dialog {

	private static final int[] TEXTS = { R.string.guide_main, R.string.guide_swipe,
			R.string.guide_settings, R.string.guide_book_detail };

	public GuideDialog(Activity activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(false);
	}

	@Override
	public void show() {
		show(3, null);
	}

	public void show(int mode, final ShowcaseViews.OnShowcaseAcknowledged l) {
		TextView mask = new TextView(getContext());
		mask.setBackgroundColor(0xB0000000);
		mask.setTextColor(Color.WHITE);
		mask.setTextSize(20);
		mask.setGravity(Gravity.CENTER);
		mask.setPadding(40, 40, 40, 40);
		mask.setText(TEXTS[mode]);
		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (l != null) {
					l.onShowCaseAcknowledged();
				} else {
					dismiss();
				}
			}
		});
		setContentView(mask);
		super.show();
	}

	public void hideGuide() {
		dismiss();
	}

	@Override
	public void hide() {
		dismiss();
	}
}
