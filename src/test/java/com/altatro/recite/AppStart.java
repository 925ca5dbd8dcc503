package com.altatro.recite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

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
 * -Dtaps (comma separated ids, shown texts or their beginnings, id=text to type, or "back"; default: the splash screen's skip, the home screen's book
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
		// ... and an app that takes shared text; what the app hands on to it is printed.
		ComponentName notes = new ComponentName("host.notes", "host.notes.ShareActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(notes);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(notes, filter);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String[] taps = System.getProperty("taps", "sp_jump_layout,main_book_info_layout,back,main_user_icon").split(",");
		int tap = 0;
		ActivityController<? extends Activity> screen = open(intent);
		Deque<ActivityController<? extends Activity>> behind = new ArrayDeque<ActivityController<? extends Activity>>();
		for (int screens = 0; screens < 40; screens++) {
			Activity activity = screen.get();
			settle(3);
			print(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null && tap < taps.length) {
				String name = taps[tap++].trim();
				Dialog dialog = openDialog(activity);
				if (name.equals("back") && (dialog != null || !behind.isEmpty())) {
					System.out.println("> back");
					if (dialog != null) {
						dialog.onBackPressed();
					} else {
						activity.onBackPressed();
					}
					settle(1);
					if (activity.isFinishing()) {
						screen = back(screen, behind);
					}
					continue;
				}
				String typed = name.contains("=") ? name.substring(name.indexOf('=') + 1) : null;
				name = typed != null ? name.substring(0, name.indexOf('=')) : name;
				View view = activity.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
				if (typed != null && view instanceof TextView) {
					System.out.println("> type " + typed + " into " + name);
					((TextView) view).setText(typed);
					continue;
				}
				if (view == null) {
					View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
					view = withText(root, name, false) != null ? withText(root, name, false) : withText(root, name, true);
				}
				if (view == null) {
					System.out.println("(no control " + name + " on this screen)");
					break;
				}
				System.out.println("> tap " + name);
				click(view);
				settle(2);
				next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() == null) {
					System.out.println("[handed on to another app] " + next.getAction() + " " + next.getStringExtra(Intent.EXTRA_TEXT));
					next = null;
				}
				if (next == null && !activity.isFinishing()) {
					continue; // the same screen waits for the next tap
				}
			}
			if (next == null) {
				if (activity.isFinishing() && !behind.isEmpty()) {
					screen = back(screen, behind);
					continue;
				}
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

	/** The screen behind comes back once this one has finished, with its result. */
	private static ActivityController<? extends Activity> back(ActivityController<? extends Activity> screen,
			Deque<ActivityController<? extends Activity>> behind) {
		Activity done = screen.get();
		screen.pause().stop().destroy();
		screen = behind.pop();
		System.out.println("\n=== " + screen.get().getClass().getSimpleName());
		screen.restart();
		try {
			shadowOf(screen.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		} catch (RuntimeException notStartedForResult) {
			// it was started with startActivity: no result comes back
		}
		screen.resume();
		return screen;
	}

	/** A visible view showing this text as printed (or, with prefix, beginning with it), or null. */
	private static View withText(View view, String text, boolean prefix) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		String shown = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim().replace('\n', ' ') : "";
		if (prefix ? shown.startsWith(text) : shown.equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text, prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps a view as a finger would: the nearest clickable view, or the list row it stands in. */
	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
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

	/** The dialog showing over this screen, or null. */
	private static Dialog openDialog(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && owner(dialog.getContext()) == activity ? dialog : null;
	}

	private static void print(Activity activity) {
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = openDialog(activity);
		if (dialog != null) {
			System.out.println("[dialog]");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			System.out.println("[toast]");
			print(toast.getView(), "  ");
		} else if (toast != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset(); // each toast is shown once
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
