/*
 * Handles the HTTP response to a game config request. It URL-decodes the body and parses it as
 * JSON. It then pushes the update URL, password and custom options into the loader and starts a
 * second download with the code_url the config names. A parse or field failure reports error 1,
 * and a network failure reports error 0.
 */
package org.egret.android.gameloader;

import java.net.URLDecoder;

import org.egret.runtime.net.NetListener;
import org.json.JSONObject;

class ConfigDownloadCallback implements NetListener {

    final GameLoader loader;
    final String zipRoot;

    ConfigDownloadCallback(GameLoader loader, String zipRoot) {
        this.loader = loader;
        this.zipRoot = zipRoot;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onProgress(int current, int total) {
    }

    @Override
    public void onSuccess(byte[] data) {
        try {
            String response = URLDecoder.decode(new String(data), "UTF-8");
            JSONObject object = new JSONObject(response);
            // getString throws when code_url is absent, so such a config goes to the catch block
            // and reports error 1 before any option is applied.
            String zipURL = object.getString("code_url");
            loader.applyGameUpdateUrl(object);
            loader.applyPassword(object);
            loader.applyCustomParams(object);
            // Re-enters GameLoader.download, which routes by URL, so a code_url without .zip would
            // fetch another config instead of a zip.
            loader.download(zipURL, zipRoot);
        } catch (Exception e) {
            e.printStackTrace();
            loader.notifyError(1);
        }
    }

    @Override
    public void onError(String exception) {
        loader.notifyError(0);
    }

}
