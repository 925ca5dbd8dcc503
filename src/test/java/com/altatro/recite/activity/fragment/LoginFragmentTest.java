/*
 * Tests the login screen against the server: email sign-in with empty, wrong and correct
 * passwords, registration in mode 3, the password reset screen, and two web sign-ins that complete
 * when the redirect carrying a code is caught. Each test puts the server address in recite.server
 * first. Successful paths are recognised by the screen finishing and AuthStore reporting a
 * logged-in user.
 */
package com.altatro.recite.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.activity.user.FindPasswordActivity;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.app.AuthStore;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Before
	public void server() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		JniApi.appcontext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Unlike Ui.waitFor, this only runs tasks already due on the main looper with idle() and never
	 * moves its clock, so tasks posted with a delay stay pending.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Fills both fields before tapping submit, so each call replaces the previous input entirely.
	 */
	private static void submit(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.login_email)).setText(email);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void logInWithEmail() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("Sign in", ((TextView) activity.findViewById(R.id.top_center_view)).getText().toString());
		submit(activity, "demo", "");
		// Checked without waiting, so the empty-field check happens on the tap itself, before any
		// request.
		assertEquals(activity.getString(R.string.login_input_empty), Ui.toastText());
		submit(activity, "demo", "wrong");
		final String wrong = activity.getString(R.string.login_wrong_password);
		waitFor(() -> wrong.equals(Ui.toastText()));
		assertEquals(wrong, Ui.toastText());
		assertFalse(activity.isFinishing());
		// A wrong password leaves the screen open and nobody signed in.
		assertFalse(AuthStore.isLoggedIn());

		submit(activity, "demo", "demo1234");
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
		// RESULT_OK is what the calling screen receives back, as the splash test relies on.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void registerInMode3() throws Exception {
		Intent intent = new Intent().putExtra("mode", 3);
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// Mode 3 turns the same screen into registration, shown by the submit button's label.
		assertEquals("Register", ((Button) activity.findViewById(R.id.login_submit)).getText().toString());
		submit(activity, "newuser@mail.test", "secret12");
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
	}

	@Test
	public void forgotPasswordResetsByEmail() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_forgot).performClick();
		Intent reset = shadowOf(activity).getNextStartedActivity();
		assertEquals(FindPasswordActivity.class.getName(), reset.getComponent().getClassName());

		final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, reset).setup().get();
		find.findViewById(R.id.btnSubmit).performClick();
		assertEquals(find.getString(R.string.login_forgotpw_inputempty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) find.findViewById(R.id.editEmail)).setText("demo@mail.test");
		find.findViewById(R.id.btnSubmit).performClick();
		// Waits until the latest dialog is neither the progress dialog nor the empty-input alert,
		// that is, the server's answer.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.equals(find.getString(R.string.login_forgotpw_inputempty)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the answer posts the finish, so idle() runs it before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(find.isFinishing());
	}

	@Test
	public void weiboSignInCompletesFromTheRedirect() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_weibo).performClick();
		WebView web = (WebView) activity.findViewById(R.id.web_login_view);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://open.weibo.cn/2/oauth2/authorize"));
		// The client claims the redirect carrying a code, returning true, and the sign-in goes on
		// from that code.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.app-login.example/?code=wb123"));
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
	}

	@Test
	public void qqSignInCompletesFromTheRedirect() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_qq).performClick();
		WebView web = (WebView) activity.findViewById(R.id.web_login_view);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://graph.qq.com/oauth2.0/authorize"));
		// Same flow as the other web sign-in, with its own authorize address and code.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.app-login.example/?code=qq123"));
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
	}
}
