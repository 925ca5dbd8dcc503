// Stands in for Couchbase Lite 1.x com.couchbase.lite.replicator.Replication. There is no sync gateway here:
// a started replication finishes at once, on a background thread, with nothing to move, and tells its listeners.
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.auth.Authenticator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class Replication {
	private final Database database;
	private final URL remote;
	private final boolean pull;
	private boolean continuous;
	private Authenticator authenticator;
	private List<String> channels = new ArrayList<>();
	private boolean running;
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	public Replication(Database database, URL remote, boolean pull) {
		this.database = database;
		this.remote = remote;
		this.pull = pull;
	}

	/**
	 * Stored but never read: a continuous replication here still finishes right after start, while
	 * in Couchbase Lite it keeps running and waiting for changes until it is stopped.
	 */
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void setChannels(List<String> channels) {
		this.channels = channels;
	}

	public List<String> getChannels() {
		return channels;
	}

	public void start() {
		synchronized (this) {
			running = true;
		}
		final CountDownLatch returned = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					returned.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				finish();
			}
		}, "replication").start();
		returned.countDown();
	}

	public void stop() {
		finish();
	}

	/** Ends a running replication and tells the listeners once; does nothing when it is not running. */
	private void finish() {
		synchronized (this) {
			if (!running) {
				return;
			}
			running = false;
		}
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : changeListeners) {
			listener.changed(event);
		}
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public boolean isPull() {
		return pull;
	}

	public int getChangesCount() {
		return 0;
	}

	public int getCompletedChangesCount() {
		return 0;
	}

	public interface ChangeListener {
		void changed(ChangeEvent event);
	}

	public static class ChangeEvent {
		private final Replication source;

		ChangeEvent(Replication source) {
			this.source = source;
		}

		public Replication getSource() {
			return source;
		}

		/**
		 * Always null here, where Couchbase Lite gives the replication's last error, if any.
		 */
		public Throwable getError() {
			return null;
		}
	}
}
