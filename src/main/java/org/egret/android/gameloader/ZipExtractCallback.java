/*
 * Receives UnzipTask events: progress goes to the listener, and completion commits
 * game_code_version and reports success. On failure the archive is deleted and error 20 is
 * reported.
 */
package org.egret.android.gameloader;

import org.egret.runtime.zip.UnzipListener;

class ZipExtractCallback implements UnzipListener {

    final GameLoader loader;


    ZipExtractCallback(GameLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onProgress(int current, int total) {
        loader.notifyUnzipProgress(current, total);
    }

    @Override
    public void onComplete() {
        // If deleting the archive or writing game_code_version fails, the listener receives
        // neither success nor an error.
        boolean allFinished = loader.commitVersion();
        if (allFinished) loader.notifySuccess();
    }

    @Override
    public void onError(String errorCode) {
        if (loader.tempFile.exists()) loader.tempFile.delete();
        loader.notifyError(20);
    }

}
