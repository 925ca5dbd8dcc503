package com.altatro.recite.app.async.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background runner: one worker thread, tasks in submission order. cancelAll drops
 * queued tasks, interrupts the running one and silences every task submitted so far; the runner
 * stays usable, and after shutdown the next execute starts a new worker.
 */
public final class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();

    private ExecutorService executor;
    volatile long generation;

    private TaskRunner() {
    }

    public static TaskRunner getInstance() {
        return instance;
    }

    public synchronized void execute(Runnable task) {
        if (task instanceof BackgroundTask) {
            ((BackgroundTask) task).generation = generation;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    public synchronized void cancelAll() {
        generation++;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized void shutdown() {
        cancelAll();
    }
}
