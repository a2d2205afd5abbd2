/*
 * Receives FileDownloadTask events for the game zip. Progress is relayed with the original URL,
 * and success hands the downloaded temp file to GameLoader.unzip. On failure any partial file is
 * removed and error 10 is reported.
 */
package org.egret.android.gameloader;

import org.egret.egretframeworknative.EgretLog;
import org.egret.runtime.net.NetListener;

class ZipDownloadCallback implements NetListener {

    final GameLoader loader;
    final String zipRoot;
    final String url;

    ZipDownloadCallback(GameLoader loader, String zipRoot, String url) {
        this.loader = loader;
        this.zipRoot = zipRoot;
        this.url = url;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onProgress(int current, int total) {
        loader.notifyDownloadProgress(url, current, total);
    }

    @Override
    public void onSuccess(byte[] data) {
        // The absolute temp path starts with "/", so prepareAssetZip skips the asset copy and
        // unzip goes straight to decryption and extraction.
        loader.unzip(loader.tempFile.getAbsolutePath(), zipRoot);
    }

    @Override
    public void onError(String error) {
        EgretLog.error(GameLoader.TAG, "download:" + error);
        if (loader.tempFile.exists()) loader.tempFile.delete();
        loader.notifyError(10);
    }


}
