/*
 * Buffers runnables and forwards them in arrival order to NativeBridge.post, holding them while
 * paused. The paused flag is volatile so pause and resume from one thread are seen by enqueue on
 * another, and resume flushes everything queued meanwhile.
 */
package org.egret.runtime.executor;

import java.util.concurrent.LinkedBlockingQueue;

import org.egret.egretframeworknative.NativeBridge;

public class SerialTaskQueue {

    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    private volatile boolean paused = false;

    /**
     * Synchronized so only one drain runs at a time; it ends as soon as poll finds the queue
     * empty.
     */
    private synchronized void drainQueue() {
        while (true) {
            Runnable next = queue.poll();
            if (next == null) {
                break;
            }
            NativeBridge.post(next);
        }
    }

    public void pause() {
        paused = true;
    }

    public void enqueue(Runnable task) {
        queue.add(task);
        // While paused the task only waits in the queue; resume posts it later.
        if (!paused) {
            drainQueue();
        }
    }

    public void onIdle() {

    }

    public void resume() {
        paused = false;
        drainQueue();
    }
}
