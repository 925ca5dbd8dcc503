package com.altatro.recite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/**
 * The app's start (README): starts the stand-in server on loopback, points the app at it through
 * the setting recite.server, launches the manifest's launcher activity and follows the screens it
 * opens, printing the text each one shows. Where a screen waits for the user, the next id of
 * -Dtaps (comma separated ids, or "back"; default: the splash screen's skip, the home screen's book
 * area, back, the home screen's avatar) is tapped, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The host device has its storage card mounted before the app starts. */
	@BeforeClass
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void start() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		Context context = RuntimeEnvironment.getApplication();
		// A phone always has a device id; the host gets one before the app's first screen.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "appstart-device");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String[] taps = System.getProperty("taps", "sp_jump_layout,main_book_info_layout,back,main_user_icon").split(",");
		int tap = 0;
		ActivityController<? extends Activity> screen = open(intent);
		Deque<ActivityController<? extends Activity>> behind = new ArrayDeque<ActivityController<? extends Activity>>();
		for (int screens = 0; screens < 12; screens++) {
			Activity activity = screen.get();
			settle(3);
			print(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null && tap < taps.length) {
				String name = taps[tap++].trim();
				if (name.equals("back") && !behind.isEmpty()) {
					System.out.println("> back");
					activity.onBackPressed();
					settle(1);
					if (activity.isFinishing()) {
						screen.pause().stop().destroy();
						screen = behind.pop();
						System.out.println("\n=== " + screen.get().getClass().getSimpleName());
						screen.restart().resume();
					}
					continue;
				}
				View view = activity.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
				if (view == null) {
					System.out.println("(no control " + name + " on this screen)");
					break;
				}
				System.out.println("> tap " + name);
				view.performClick();
				settle(2);
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null) {
				break;
			}
			// The screen left behind goes to the background, and away when it finished.
			screen.pause().stop();
			if (activity.isFinishing()) {
				screen.destroy();
			} else {
				behind.push(screen);
			}
			// From here on frames follow the clock that settle() moves, so the home screen's endless
			// pulse can't run it on by itself.
			ShadowChoreographer.setPaused(true);
			screen = open(next);
		}
	}

	private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("\n=== " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets time pass on the main looper while the app's background requests come back. */
	private static void settle(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(Activity activity) {
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && owner(dialog.getContext()) == activity) {
			System.out.println("[dialog]");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static Context owner(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(indent + text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
