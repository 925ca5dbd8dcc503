/*
 * Callback given to the mature confirmation dialog: when onStart is called, it returns RESULT_OK
 * with a "mature" extra of "true" and closes the explanation screen, while onFinish does nothing.
 */
package com.altatro.recite.activity.recite;

import android.app.Activity;
import android.content.Intent;

import com.altatro.recite.app.SyncListener;

final class MatureDialogCallback implements SyncListener {
	private CardExplainActivity activity;

	MatureDialogCallback(CardExplainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStart() {
		Intent res = new Intent();
		res.putExtra("mature", "true");
		activity.setResult(Activity.RESULT_OK, res);
		
		activity.finish();
	}

	@Override
	public void onFinish() {
		
	}
}
