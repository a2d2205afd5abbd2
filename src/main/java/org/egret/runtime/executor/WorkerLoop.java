/*
 * The one loop that moves due tasks onto ThreadPool's threads; it ends when the scheduler stops or
 * the thread is interrupted.
 */
package org.egret.runtime.executor;

/**
 * The scheduler's loop, on its own thread: hands each due task to the pool while the scheduler is
 * started.
 */
class WorkerLoop implements Runnable {

    final ThreadTaskScheduler scheduler;

    WorkerLoop(ThreadTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            // isStarted is checked only between dispatches, so a loop waiting in dispatchNext does
            // not notice a stop until the next task is due or the thread is interrupted.
            while (scheduler.isStarted()) {
                scheduler.pool.dispatchNext();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
