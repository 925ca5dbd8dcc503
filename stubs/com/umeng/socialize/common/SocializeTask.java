/*
 * Stand-in for the Umeng social SDK's async task: onPreExecute() runs on the caller's thread,
 * doInBackground() in the background, onPostExecute(result) on the main thread.
 */
package com.umeng.socialize.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SocializeTask<R> {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "SocializeTask");
		thread.setDaemon(true);
		return thread;
	});

	protected abstract R doInBackground();

	protected void onPreExecute() {
	}

	protected void onPostExecute(R result) {
	}

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final R result = doInBackground();
				main.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
