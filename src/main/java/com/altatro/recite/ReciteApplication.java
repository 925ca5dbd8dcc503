/*
 * Runs start-up set-up once per process and holds static state the screens share: a list of open
 * screens that finishAllActivities closes together, the card source one screen sets for another to
 * read, and a single answer countdown on the main thread that each startCountdown replaces.
 */
package com.altatro.recite;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altatro.dict.DictExplainFetcher;
import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.activity.recite.CardExplainActivity;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.RedirectingImageDownloader;
import com.altatro.recite.app.ShareManager;
import com.altatro.recite.app.SpeechPlayer;
import com.altatro.recite.support.service.alarmSupport.Alarm;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Start-up work, the stack of book screens, the answer countdown and the card source handed from
 * the card list to the explanation screen.
 */
public class ReciteApplication extends Application {

	/** Countdown tick: 600 ticks give 60 s per question. */
	private static final long TICK_MS = 100;

	private static final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Bound to the main looper, so every tick and listener call runs on the UI thread whichever
	 * thread starts the countdown.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static CardExplainActivity.CardSource cardExplainListener;

	private static Runnable countdown;
	private static boolean countdownPaused;

	public interface CountdownListener {
		void onCountdownTick(int timeRemaining);

		void onCountdownFinished();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		JniApi.init(this);
		Alarm.Columns.init(this);
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new RedirectingImageDownloader(this)).build());
		DictExplainFetcher.loadResTemplates();
		ShareManager.initSsoDefaults(this);
		if (LocalStorage.MAIN_PATH_TYPE == LocalStorage.MAIN_PATH_TYPE_SUCCESS) {
			initServices(this);
		}
	}

	public static void initServices(Context context) {
		ReciteCache.initDirectories();
		DownloadHelper.startDownloadService(context);
		SpeechPlayer.cleanOldFiles();
	}

	public static void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public static void popActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAllActivities() {
		// Finishes over a copy so the loop is not disturbed if the list changes while screens
		// finish, then empties it.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public static CardExplainActivity.CardSource getCardExplainListener() {
		return cardExplainListener;
	}

	public static void setCardExplainListener(CardExplainActivity.CardSource listener) {
		cardExplainListener = listener;
	}

	public static void startCountdown(final int duration, final CountdownListener listener) {
		// Cancels any countdown already posted before the new one takes its place.
		resetCountdown(false);
		countdownPaused = false;
		// Ticks go duration, duration-1, ... 0 at TICK_MS apart, and onCountdownFinished follows
		// the 0 tick: duration 3 gives ticks 3, 2, 1, 0 and finishes about 300 ms after start.
		// While paused the Runnable keeps reposting itself without ticking or counting down.
		countdown = new Runnable() {
			int timeRemaining = duration;

			@Override
			public void run() {
				// Stops a Runnable left from an earlier countdown that was reset or replaced after
				// it was posted.
				if (countdown != this) {
					return;
				}
				if (!countdownPaused) {
					listener.onCountdownTick(timeRemaining);
					if (timeRemaining <= 0) {
						countdown = null;
						listener.onCountdownFinished();
						return;
					}
					timeRemaining--;
				}
				handler.postDelayed(this, TICK_MS);
			}
		};
		handler.post(countdown);
	}

	public static void setCountdownPaused(boolean paused) {
		countdownPaused = paused;
	}

	public static void resetCountdown(boolean notify) {
		if (countdown != null) {
			handler.removeCallbacks(countdown);
			countdown = null;
		}
	}
}
