/*
 * Receives GameLoader's stage events: onReady comes from start, and the other callbacks come from
 * download and unzip.
 */
package org.egret.android.gameloader;

public interface LoaderListener {

    void onStart();

    void onDownloadProgress(String url, int current, int total);

    void onError(int error);

    void onUnzipProgress(long current, long total);

    void onSuccess();

    void onReady();

}
