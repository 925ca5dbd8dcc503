/*
 * Helpers for the screen tests: polling for background work while moving the main looper's clock,
 * and reading the text of the app's toasts.
 */
package com.altatro.recite.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import com.altatro.recite.R;

/** Waiting for background work and reading the app's styled toasts in the screen tests. */
public final class Ui {
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 rounds of 50 ms sleep plus 50 ms of looper time, about ten seconds; it returns
		// quietly when time runs out, so callers assert after it.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts carry a custom view; the text is read from its R.id.button TextView.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.button)).getText().toString();
	}

	public static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
