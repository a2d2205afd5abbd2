/*
 * Callbacks UnzipTask fires while extracting, on its own thread.
 */
package org.egret.runtime.zip;

/**
 * Reports of an UnzipTask, from the task's thread.
 */
public interface UnzipListener {

    void onProgress(int current, int total);

    void onComplete();

    void onError(String error);
}
