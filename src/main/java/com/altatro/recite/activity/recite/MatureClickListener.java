/*
 * Handles the mature button on the card explanation screen. The first press ever, tracked by a
 * stored preference flag, shows a confirmation dialog with MatureDialogCallback. Every later press
 * returns RESULT_OK with extra "mature" set to "true" and finishes at once.
 */
package com.altatro.recite.activity.recite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.altatro.recite.R;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.UiUtils;

final class MatureClickListener implements View.OnClickListener {
	final CardExplainActivity activity;
	
	MatureClickListener(CardExplainActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onClick(View v) {
        if (!PreferenceStore.getInstance().getBoolean("key_recite_show_mature_alter")) {
            // The flag is stored before the dialog opens, so the dialog appears only once even if
            // it is dismissed.
            PreferenceStore.getInstance().setBoolean("key_recite_show_mature_alter", true);
            
            UiUtils.showConfirmDialog(activity,
                    activity.getString(R.string.recite_mature_title),
                    activity.getString(R.string.recite_mature_msg), new MatureDialogCallback(activity));
        } else {
        	Intent res = new Intent();
			res.putExtra("mature", "true");
			activity.setResult(Activity.RESULT_OK, res);
        	activity.finish();
        }
    }
}
