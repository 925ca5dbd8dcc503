/*
 * Stand-in for the Umeng social SDK's async task: a() runs on the caller's thread, b() in the
 * background, a(result) on the main thread.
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

	protected abstract R b();

	protected void a() {
	}

	protected void a(R result) {
	}

	public void c() {
		final Handler main = new Handler(Looper.getMainLooper());
		a();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final R result = b();
				main.post(new Runnable() {
					@Override
					public void run() {
						a(result);
					}
				});
			}
		});
	}
}
