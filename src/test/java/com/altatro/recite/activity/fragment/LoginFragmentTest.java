package com.altatro.recite.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.altatro.recite.R;
import com.altatro.recite.activity.user.FindPasswordActivity;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.app.AuthStore;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Before
	public void server() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void submit(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.login_email)).setText(email);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void logInWithEmail() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("Sign in", ((TextView) activity.findViewById(R.id.top_center_view)).getText().toString());
		submit(activity, "demo", "wrong");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(activity.isFinishing());
		assertFalse(AuthStore.isLoggedIn());

		submit(activity, "demo", "demo1234");
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void registerInMode3() throws Exception {
		Intent intent = new Intent().putExtra("mode", 3);
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("Register", ((Button) activity.findViewById(R.id.login_submit)).getText().toString());
		submit(activity, "newuser@mail.test", "secret12");
		waitFor(() -> activity.isFinishing());
		assertTrue(AuthStore.isLoggedIn());
	}

	@Test
	public void forgotPasswordOpensReset() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_forgot).performClick();
		assertEquals(FindPasswordActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
