/*
 * Gives every screen a common top bar and one shared progress dialog. setContentView wraps the
 * screen's layout under the top bar, after which the bar setters and the back button work; each
 * show method dismisses the dialog already shown before building its own.
 */
package com.altatro.recite.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.altatro.recite.R;
import com.altatro.recite.app.SyncListener;

/**
 * Base of the app's screens: the top bar (back, title, right view) above the screen's layout, and
 * the one current progress dialog.
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {

	/**
	 * The dialog now built or shown, or null after dismissProgressDialog; updateProgress reads it
	 * on the UI thread.
	 */
	protected ProgressDialog progressDialog;

	/** Hook for the screen's views; each screen calls it itself after setContentView. */
	public void initViews() {
	}

	@Override
	public void setContentView(int layoutResID) {
		// The screen's layout is read back below as child 1 of this vertical root, after the top
		// bar.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		super.setContentView(root);
		getLayoutInflater().inflate(R.layout.base_top_bar, root, true);
		getLayoutInflater().inflate(layoutResID, root, true);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.getChildAt(1).getLayoutParams();
		// Height 0 with weight 1 lets the screen's layout fill whatever height the top bar leaves.
		lp.height = 0;
		lp.weight = 1;
		findViewById(R.id.top_back_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Lets the support library create the layouts' fragment tags (the platform would take them). */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	public void setTitleText(String title) {
		TextView titleView = (TextView) findViewById(R.id.top_center_view);
		// Does nothing when the current layout has no title view.
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Takes a colour resource id, not a colour value.
	 */
	public void setTopBarColor(int colorRes) {
		findViewById(R.id.review_top_layout).setBackgroundColor(getResources().getColor(colorRes));
	}

	public void setRightLayout(int layoutRes, View.OnClickListener l) {
		ViewGroup container = (ViewGroup) findViewById(R.id.top_right_container);
		// Replaces whatever right view was set before; the click listener goes on the new view.
		container.removeAllViews();
		View view = getLayoutInflater().inflate(layoutRes, container, false);
		container.addView(view);
		view.setOnClickListener(l);
		container.setVisibility(View.VISIBLE);
	}

	public void hideRightLayout() {
		findViewById(R.id.top_right_container).setVisibility(View.GONE);
	}

	public void createProgressDialog(Activity activity, String message) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
	}

	public void showProgressDialog(Activity activity, String message, DialogInterface.OnCancelListener l) {
		dismissProgressDialog();
		// A null message shows the default loading text; the dialog can be cancelled only when a
		// cancel listener is given, overriding the non-cancelable default of createProgressDialog.
		createProgressDialog(activity, message == null ? getString(R.string.dialog_loading) : message);
		progressDialog.setCancelable(l != null);
		progressDialog.setOnCancelListener(l);
		progressDialog.show();
	}

	public void showHorizontalProgressDialog(String title, DialogInterface.OnCancelListener l) {
		dismissProgressDialog();
		progressDialog = newBarDialog(title);
		progressDialog.setCancelable(l != null);
		progressDialog.setOnCancelListener(l);
		progressDialog.show();
	}

	public void showDownloadDialog(String title, String positive, String negative, final SyncListener l) {
		dismissProgressDialog();
		progressDialog = newBarDialog(title);
		progressDialog.setCancelable(false);
		// The positive button calls onStart and the negative one onFinish on the given listener.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				l.onStart();
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				l.onFinish();
			}
		});
		progressDialog.show();
	}

	private ProgressDialog newBarDialog(String title) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Max 100, so updateProgress takes a percentage: 45 fills the bar to 45 of 100.
		dialog.setMax(100);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void updateProgress(final int percent) {
		// Posted to the UI thread so worker threads can report progress; the null check covers a
		// dialog dismissed before the post runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(percent);
				}
			}
		});
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the dialog was built but never shown, so the next show starts fresh.
		progressDialog = null;
	}
}
