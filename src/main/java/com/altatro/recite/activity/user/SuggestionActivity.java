/*
 * Collects a contact e-mail and suggestion text, checks them, and sends them in the background
 * through ReciteApi.sendFeedback. The draft text is written to app settings on every pause and the
 * e-mail only after it passes the check, and initViews reads both back into the fields.
 */
package com.altatro.recite.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;

/**
 * Suggestion form: contact e-mail and text, sent through the feedback endpoint. The last e-mail and
 * an unsent draft are kept for the next visit.
 */
public class SuggestionActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String LAST_EMAIL_KEY = "lastTbEmail";
	private static final String LAST_SUGGESTION_KEY = "lastTbSuggestion";

	private EditText emailEdit;
	private EditText textEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		initViews();
	}

	@Override
	public void initViews() {
		setTitleText(getString(R.string.suggestion_title));
		emailEdit = (EditText) findViewById(R.id.suggestion_email);
		textEdit = (EditText) findViewById(R.id.suggestion_text);
		emailEdit.setText(JniApi.getAppSetting(LAST_EMAIL_KEY));
		textEdit.setText(JniApi.getAppSetting(LAST_SUGGESTION_KEY));
		findViewById(R.id.suggestion_send).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including the one after a successful send, when the field was just
		// emptied, so the next visit starts blank.
		JniApi.setAppSetting(LAST_SUGGESTION_KEY, textEdit.getText().toString());
	}

	@Override
	public void onClick(View v) {
		final String email = emailEdit.getText().toString().trim();
		final String text = textEdit.getText().toString().trim();
		// The e-mail is checked before the text, so with both wrong only the e-mail error shows.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			ToastHelper.showErrorToast(this, getString(R.string.suggestion_email_invalid));
			return;
		}
		if (TextUtils.isEmpty(text)) {
			ToastHelper.showErrorToast(this, getString(R.string.suggestion_text_empty));
			return;
		}
		// Stored before sending, so a valid address is remembered even if the send fails.
		JniApi.setAppSetting(LAST_EMAIL_KEY, email);
		showProgressDialog(this, null, null);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// No word and no book ("-"): the suggestion goes with the feedback of cards.
				return ReciteApi.sendFeedback("0", "-", "", "", "suggestion", email + ": " + text);
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				// Nothing is shown once the screen is finishing.
				if (isFinishing()) {
					return;
				}
				dismissProgressDialog();
				if (sent) {
					ToastHelper.showOkToast(SuggestionActivity.this, getString(R.string.suggestion_sent));
					// Emptied before finish so the onPause that follows saves an empty draft.
					textEdit.setText("");
					finish();
				} else {
					ToastHelper.showErrorToast(SuggestionActivity.this, getString(R.string.suggestion_fail));
				}
			}
		}.execute();
	}
}
