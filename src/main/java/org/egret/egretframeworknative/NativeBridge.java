/*
 * Static helpers: post sends work to the current game view's GL thread, and onNativeResumed lets
 * EgretCore's held tasks run.
 */
package org.egret.egretframeworknative;

/**
 * The way from Java to the engine's GL thread.
 */
public class NativeBridge {

    private static final String TAG = "NativeBridge";

    /**
     * Runs the task on the GL thread of the live game view. Without one the engine is not running,
     * and the task is dropped.
     */
    public static void post(Runnable task) {
        // The static is read once, so clearing it on another thread cannot leave a null between
        // the check and the use.
        GL2JNIView view = GL2JNIView.instance;
        if (view != null) {
            view.queueEvent(task);
        } else {
            EgretLog.error(TAG, "no game view, task dropped: " + task);
        }
    }

    /**
     * The engine has resumed: tasks held since the runtime paused run now, in order.
     */
    public static void onNativeResumed() {
        EgretCore.getTaskQueue().resume();
    }
}
