/*
 * Lets the user sign in or register with e-mail and password, and opens password reset or a web
 * sign-in page. The mode field picks between sign-in (0) and registration (3); setMode relabels
 * the button, switch text and screen title, and LoginTask calls the matching ReciteApi method off
 * the UI thread. On success it broadcasts login_success and closes the host screen with RESULT_OK;
 * otherwise it shows an error chosen from the result code.
 */
package com.altatro.recite.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.user.FindPasswordActivity;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;

/**
 * E-mail sign-in and registration (mode 3), the way to password reset and to Weibo/QQ sign-in.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

	private static final int MODE_REGISTER = 3;

	/**
	 * 0 for sign-in, MODE_REGISTER for registration; when set before the view exists, it is
	 * applied in onViewCreated.
	 */
	private int mode;
	private EditText emailEdit;
	private EditText passwordEdit;
	private Button submitButton;
	private TextView switchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emailEdit = (EditText) view.findViewById(R.id.login_email);
		passwordEdit = (EditText) view.findViewById(R.id.login_password);
		submitButton = (Button) view.findViewById(R.id.login_submit);
		switchText = (TextView) view.findViewById(R.id.login_switch_mode);
		submitButton.setOnClickListener(this);
		switchText.setOnClickListener(this);
		view.findViewById(R.id.login_forgot).setOnClickListener(this);
		view.findViewById(R.id.login_weibo).setOnClickListener(this);
		view.findViewById(R.id.login_qq).setOnClickListener(this);
		setMode(mode);
	}

	public void setMode(int mode) {
		this.mode = mode;
		// Before onViewCreated the views are null, so only the mode is stored.
		if (submitButton != null) {
			boolean register = mode == MODE_REGISTER;
			submitButton.setText(register ? R.string.register_button : R.string.login_button);
			switchText.setText(register ? R.string.register_to_login : R.string.login_to_register);
			((BaseFragmentActivity) getActivity()).setTitleText(getString(register ? R.string.register_title
					: R.string.login_title));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_submit) {
			// The e-mail is trimmed but the password is taken as typed, so spaces in it count.
			String email = emailEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
				ToastHelper.showErrorToast(getActivity(), getString(R.string.login_input_empty));
				return;
			}
			((BaseFragmentActivity) getActivity()).showProgressDialog(getActivity(), null, null);
			// A loading dialog, not cancellable since no cancel listener is passed, covers the
			// request; onPostExecute dismisses it.
			new LoginTask(mode == MODE_REGISTER).execute(email, password);
		} else if (id == R.id.login_switch_mode) {
			setMode(mode == MODE_REGISTER ? 0 : MODE_REGISTER);
		} else if (id == R.id.login_forgot) {
			startActivity(new Intent(getActivity(), FindPasswordActivity.class));
		} else if (id == R.id.login_weibo || id == R.id.login_qq) {
			// Weibo and QQ share one web fragment, told which page to load by 1 or 2.
			LoginWebFragment webFragment = new LoginWebFragment();
			getFragmentManager().beginTransaction().add(R.id.login_web_container, webFragment)
					.addToBackStack(null).commit();
			// Runs the add at once so the web fragment is attached before loadLoginPage is called
			// on it.
			getFragmentManager().executePendingTransactions();
			webFragment.loadLoginPage(id == R.id.login_weibo ? 1 : 2);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final class LoginTask extends AsyncTask<String, Void, Integer> {
		private final boolean register;

		LoginTask(boolean register) {
			this.register = register;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return register ? ReciteApi.register(params[0], params[1]) : ReciteApi.login(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Activity activity = getActivity();
			// The task may end after the fragment was detached or the screen closed; then nothing
			// is shown.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			((BaseFragmentActivity) activity).dismissProgressDialog();
			// Result 1 is success. A failed registration shows register_exists for 2 and
			// register_fail otherwise; a failed sign-in shows login_wrong_password for 3 and
			// login_fail otherwise, so 3 during registration still gives register_fail.
			if (result == 1) {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.altatro.login_success"));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				int message = register ? (result == 2 ? R.string.register_exists : R.string.register_fail)
						: (result == 3 ? R.string.login_wrong_password : R.string.login_fail);
				ToastHelper.showErrorToast(activity, getString(message));
			}
		}
	}
}
