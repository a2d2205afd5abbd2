/*
 * Checks that ThreadTaskScheduler holds queued tasks until start() and runs a delayed task no
 * sooner than its delay. Each task only counts down a latch, so the test waits on latches with
 * timeouts.
 */
package org.egret.runtime.executor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadTaskSchedulerTest {

    private static Task countDown(final CountDownLatch latch) {
        return new Task() {
            @Override
            public void execute() {
                latch.countDown();
            }
        };
    }

    @Test
    public void runsTaskAfterItsDelayOnlyOnceStarted() throws Exception {
        ThreadTaskScheduler scheduler = new ThreadTaskScheduler();
        CountDownLatch first = new CountDownLatch(1);
        scheduler.execute(countDown(first));
        // Timing out after 300 ms is taken to mean the task stayed queued.
        assertFalse("ran before start()", first.await(300, TimeUnit.MILLISECONDS));
        scheduler.start();
        assertTrue(first.await(5, TimeUnit.SECONDS));

        CountDownLatch second = new CountDownLatch(1);
        long start = System.nanoTime();
        scheduler.executeWithDelay(countDown(second), 200);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        // Timing starts before executeWithDelay, so 200 is checked as milliseconds.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }
}
