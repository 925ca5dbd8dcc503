/*
 * Lets a user ask for a password reset by email. onClick shows an alert when the field is empty.
 * Otherwise it starts PasswordResetTask with the entered text. The task shows a blocking spinner
 * in onPreExecute and calls ReciteApi.resetPassword on a background thread. In onPostExecute it
 * either shows the returned message, whose OK button closes the screen, or shows an error toast
 * when the result is null.
 */
package com.altatro.recite.activity.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;

public class FindPasswordActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);
        initViews();
    }

    @Override
    public final void initViews() {
        setTitleText(getString(R.string.login_forgotpw_title));
        // Only the cursor drawable is set up here. The field is read again in onClick when the
        // user submits.
        final EditText editEmail = (EditText) findViewById(R.id.editEmail);
        UiUtils.setCursorDrawable(editEmail);
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        EditText editEmail = (EditText) findViewById(R.id.editEmail);
        // An empty field stops the request before any network call. The alert only dismisses
        // itself and leaves the screen open.
        if (TextUtils.isEmpty(editEmail.getText())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.app_name));
            alertDialog.setMessage(getString(R.string.login_forgotpw_inputempty));
            alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            PasswordResetTask resetTask = new PasswordResetTask();
            // On Honeycomb and later the task is sent to the thread-pool executor. The plain
            // execute call is kept for older releases.
            if (UiUtils.isHoneycombOrLater()) {
                resetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        editEmail.getText().toString());
            } else {
                resetTask.execute(editEmail.getText().toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard before closing. If there is no focused view or the call
                // fails, the exception is ignored and the screen still closes.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the email string to ReciteApi.resetPassword. A non-null result is treated as success
     * and shown as the dialog message.
     */
    final class PasswordResetTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            return ReciteApi.resetPassword(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the spinner opened in onPreExecute before either outcome is shown.
            progressDialog.dismiss();
            if (result != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(FindPasswordActivity.this)
                        .create();
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage(result);
                alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing OK on the success dialog closes the activity instead of only
                        // the dialog.
                        finish();
                    }
                });
                alertDialog.show();
            } else {
                ToastHelper.showErrorToast(getApplicationContext(),
                        getString(R.string.login_forgotpw_fail));
            }
        }

        protected String requestPassword(String... params) {
            return ReciteApi.resetPassword(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FindPasswordActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.dialog_loading));
            progressDialog.setIndeterminate(true);
            // Made non-cancelable, so the user cannot dismiss the spinner while the request is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void showResult(String results) {
            progressDialog.dismiss();
            if (results != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(FindPasswordActivity.this)
                        .create();
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage(results);
                alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();
            } else {
                ToastHelper.showErrorToast(getApplicationContext(),
                        getString(R.string.login_forgotpw_fail));
            }
        }
    }
}
