/*
 * Dialog button listener that finishes the BookListActivity it was built with, whichever button is
 * pressed.
 */
package com.altatro.recite.activity.recite;

import android.content.DialogInterface;

/**
 * 点击dialog 的ok 关闭的
 *
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {
	private BookListActivity activity = null;
	
	FinishOnClickListener(BookListActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
