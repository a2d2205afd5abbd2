/*
 * Process-wide static state shared by the runtime: a name-to-service map guarded by the class
 * lock, and one SerialTaskQueue for all tasks bound for the engine.
 */
package org.egret.egretframeworknative;

import java.util.HashMap;

import org.egret.runtime.executor.SerialTaskQueue;

/**
 * The runtime's service registry ("executor", "game_loader"), and the ordered queue of tasks for
 * the engine's thread.
 */
public class EgretCore {

    private static final HashMap<String, Object> services = new HashMap<String, Object>();

    private static final SerialTaskQueue taskQueue = new SerialTaskQueue();

    public static synchronized Object getService(String name) {
        return services.get(name);
    }

    public static synchronized void registerService(String name, Object service) {
        // A second registration under the same name replaces the first.
        services.put(name, service);
    }

    public static synchronized void clearServices() {
        // Empties the map only; the task queue and what it holds are left as they are.
        services.clear();
    }

    public static SerialTaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Runs the task on the engine's thread, after every task posted before it.
     */
    public static void post(Runnable task) {
        taskQueue.enqueue(task);
    }
}
