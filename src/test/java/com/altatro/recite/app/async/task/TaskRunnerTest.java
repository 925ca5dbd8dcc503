/*
 * Plain JUnit tests of the TaskRunner singleton. Tasks append to a shared log from callbacks that
 * may run on other threads, and latches let the test thread wait for results. The first test
 * checks that tasks run in submission order and that a task whose doInBackground throws skips
 * onResult. The second checks that cancelAll interrupts the running task and drops the queued one,
 * and that the runner still accepts tasks after cancelAll and after shutdown.
 */
package com.altatro.recite.app.async.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskRunnerTest {
    /**
     * CopyOnWriteArrayList because callbacks append from runner threads while the test thread
     * reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<String>();

    /**
     * The task's result is the length of its name, so "one" gives 3 and "three" gives 5; the name
     * "fail" throws instead of returning.
     */
    private BackgroundTask task(final String name, final CountDownLatch done) {
        return new BackgroundTask(new PreExecuteTaskCallback() {
            @Override
            public void onPreExecute() {
                log.add("pre " + name);
            }

            @Override
            public Object doInBackground() {
                if (name.equals("fail")) {
                    throw new IllegalStateException("no network");
                }
                return name.length();
            }

            @Override
            public void onResult(Object result) {
                log.add(name + "=" + result);
                done.countDown();
            }
        });
    }

    @Test
    public void runsInOrderAndSkipsResultOfAFailure() throws Exception {
        // Only two of the three tasks reach onResult, so the latch counts two; the failing task
        // never counts down.
        CountDownLatch done = new CountDownLatch(2);
        TaskRunner.getInstance().execute(task("one", done));
        TaskRunner.getInstance().execute(task("fail", done));
        TaskRunner.getInstance().execute(task("three", done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // "pre fail" is logged but no "fail=" entry: onPreExecute ran, the exception skipped
        // onResult, and the next task still ran.
        assertEquals("[pre one, one=3, pre fail, pre three, three=5]", log.toString());
    }

    @Test
    public void cancelAllSilencesTasksAndRunnerRunsAgain() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {
            @Override
            public Object doInBackground() {
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                log.add("slow");
            }
        }));
        // Queued behind the sleeping task; the final log shows it never runs once cancelAll is
        // called.
        TaskRunner.getInstance().execute(task("queued", new CountDownLatch(1)));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        TaskRunner.getInstance().cancelAll();
        // The interrupt wakes the sleep early; the slow task's onResult must not log either, as
        // the final log shows.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));

        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.getInstance().execute(task("again", done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // After shutdown, execute must still run a task, so the singleton has to start working
        // again.
        TaskRunner.getInstance().shutdown();
        CountDownLatch last = new CountDownLatch(1);
        TaskRunner.getInstance().execute(task("after", last));
        assertTrue(last.await(5, TimeUnit.SECONDS));
        assertEquals("[pre again, again=5, pre after, after=5]", log.toString());
    }
}
