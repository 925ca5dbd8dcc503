/*
 * Asks what to do after finishing a study round with next and cancel buttons. Each button
 * dismisses the dialog before notifying the listener. A back-press cancel also reports
 * onCancelClicked, and touches outside the dialog do not close it. onExit is not called by this
 * dialog.
 */
package com.altatro.recite.activity.fragment;

import com.altatro.recite.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;


public class ReciteFinishDialogFragment extends DialogFragment {

	private OnFinishActionListener listener;

	public static ReciteFinishDialogFragment newInstance() {
		ReciteFinishDialogFragment fragment = new ReciteFinishDialogFragment();
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.f_recite_study_alt_title));
		View view = inflater.inflate(
				R.layout.fragment_recite_finish_dialog, container, false);
		view.findViewById(R.id.bt_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						listener.onNextClicked();
					}
				});

		view.findViewById(R.id.bt_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						listener.onCancelClicked();
					}
				});
		getDialog().setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Routes a back-press cancel to the same callback as the cancel button; the listener must
		// be set before the dialog is shown.
		listener.onCancelClicked();
	}

	public final void setListener(OnFinishActionListener listener) {
		this.listener = listener;
	}

	public static interface OnFinishActionListener {

		public void onNextClicked();

		public void onCancelClicked();
		
		public void onExit();

	}
}
