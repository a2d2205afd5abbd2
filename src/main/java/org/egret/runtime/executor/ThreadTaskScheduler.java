/*
 * Schedules work on a ThreadPool sized to the processor count. Plain runnables are submitted with
 * a delay, 10 by default, while Task objects are first wrapped in a DelayedTask bound to this
 * scheduler and then take the runnable path. start launches a single WorkerLoop thread that is
 * given this scheduler.
 */
package org.egret.runtime.executor;

public class ThreadTaskScheduler implements TaskScheduler {
    private volatile boolean started = false;

    ThreadPool pool = ThreadPool.create(Runtime.getRuntime().availableProcessors());

    public void execute(Runnable task) {
        executeWithDelay(task, 10);
    }

    public void executeWithDelay(Runnable task, int delay) {
        // A null task is ignored rather than submitted.
        if (task != null) {
            pool.submit(task, delay);
        }
    }

    public void execute(Task task) {
        executeWithDelay(task, 10);
    }

    public void executeWithDelay(Task task, int delay) {
        if (task != null) {
            executeWithDelay(new DelayedTask(this, task), delay);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    public void start() {
        // After the first call sets started, later calls do nothing, so one WorkerLoop thread is
        // created.
        if (!started) {
            started = true;
            new Thread(new WorkerLoop(this)).start();
        }
    }

}
