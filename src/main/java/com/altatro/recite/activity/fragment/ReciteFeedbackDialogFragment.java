/*
 * Shows a feedback dialog with two checkboxes and a text field. Tapping send reports a type
 * string, derived from the checkboxes, and the entered text to the listener given through
 * setListener. The dialog stays open after sending, so the caller closes it with dismissDialog.
 */
package com.altatro.recite.activity.fragment;

import com.altatro.recite.R;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;


public class ReciteFeedbackDialogFragment extends DialogFragment {

	private CheckBox imageCheckBox;
	private CheckBox textCheckBox;
	private EditText contentEdit;
	private OnFeedbackSubmitListener listener;

	public static ReciteFeedbackDialogFragment newInstance() {
		ReciteFeedbackDialogFragment fragment = new ReciteFeedbackDialogFragment();
		return fragment;
	}

	public final void setListener(OnFeedbackSubmitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		getDialog().setTitle(R.string.recite_feedback_title);
		View view = inflater.inflate(
				R.layout.fragment_recite_feedback_dialog, container, false);
		imageCheckBox = (CheckBox) view
				.findViewById(R.id.f_image_check);
		textCheckBox = (CheckBox) view.findViewById(R.id.f_text_check);
		contentEdit = (EditText) view.findViewById(R.id.f_edit);
		view.findViewById(R.id.f_bt_send).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener is called without a null check, so setListener must run
						// before the user can tap send.
						listener.onFeedbackSubmit(getFeedbackType(), contentEdit
								.getText().toString());
					}
				});

		return view;
	}
	
	/**
	 * Both boxes checked or neither checked gives "all"; only the image box gives "image"; only
	 * the text box gives "content".
	 */
	public final String getFeedbackType() {
		String requirement;
		if (imageCheckBox.isChecked() && textCheckBox.isChecked()) {
			requirement = "all";
		} else if (imageCheckBox.isChecked()) {
			requirement = "image";
		} else if (textCheckBox.isChecked()) {
			requirement = "content";
		} else {
			requirement = "all";
		}
		return requirement;

	}
	
	public final void dismissDialog() {
		dismiss();
	}

	public static interface OnFeedbackSubmitListener {
		public void onFeedbackSubmit(String type, String comment);
	}
}
