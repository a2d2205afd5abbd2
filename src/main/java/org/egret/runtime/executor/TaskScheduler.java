/*
 * WorkerLoop keeps dispatching only while isStarted returns true.
 */
package org.egret.runtime.executor;

public interface TaskScheduler {

    boolean isStarted();
}
