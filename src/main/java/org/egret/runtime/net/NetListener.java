/*
 * Callbacks a net task fires on its own thread, not the UI thread.
 */
package org.egret.runtime.net;

/**
 * Reports of a net task, from the task's thread.
 */
public interface NetListener {

    void onMessage(String message);

    void onProgress(int current, int total);

    void onSuccess(byte[] data);

    void onError(String error);
}
