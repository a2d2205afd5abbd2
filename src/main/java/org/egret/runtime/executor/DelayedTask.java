/*
 * Wraps a Task as the Runnable that ThreadPool runs: run calls execute on the pool thread, and the
 * scheduler it belongs to travels with it.
 */
package org.egret.runtime.executor;

/**
 * Runs a Task for its scheduler once the scheduler's pool hands it on.
 */
class DelayedTask implements Runnable {

    final ThreadTaskScheduler scheduler;
    final Task task;

    DelayedTask(ThreadTaskScheduler scheduler, Task task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public void run() {
        task.execute();
    }
}
