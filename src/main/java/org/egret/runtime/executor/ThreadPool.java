/*
 * Holds submitted tasks in a DelayQueue ordered by due time. dispatchNext, called in a loop by
 * WorkerLoop, blocks until the earliest task is due and then runs it on a fixed pool of daemon
 * threads.
 */
package org.egret.runtime.executor;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Threads that run tasks no sooner than their delay. Submitted tasks wait until a WorkerLoop
 * hands them to the threads.
 */
class ThreadPool {

    private final DelayQueue<Pending> pending = new DelayQueue<Pending>();

    private final ExecutorService threads;

    private ThreadPool(int size) {
        threads = Executors.newFixedThreadPool(size, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "egret-executor");
                // Daemon threads do not keep the process alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    static ThreadPool create(int size) {
        return new ThreadPool(size);
    }

    void submit(Runnable task, int delayMs) {
        // The due time uses nanoTime, which clock changes do not shift, and a delay of 0 or less
        // is due at once; a=100 ms submitted before b=0 ms still goes out as b, then a.
        pending.add(new Pending(task, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs)));
    }

    /**
     * Waits for the next task whose delay has passed, and runs it on one of the threads.
     */
    void dispatchNext() throws InterruptedException {
        threads.execute(pending.take().task);
    }

    private static final class Pending implements Delayed {
        final Runnable task;
        final long dueNanos;

        Pending(Runnable task, long dueNanos) {
            this.task = task;
            this.dueNanos = dueNanos;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Negative once overdue, which DelayQueue treats as ready.
            return unit.convert(dueNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // Long.compare, not subtraction, so far-apart times cannot overflow; the cast holds
            // because only Pending objects go into the private queue.
            return Long.compare(dueNanos, ((Pending) other).dueNanos);
        }
    }
}
