/*
 * Connects native code and Java in both directions. The native methods encode a password, register
 * update URLs and report zip results. The static Java methods let native code drive the GameLoader
 * registered as the "game_loader" service. Each Java entry point does nothing when that service or
 * the view instance is absent.
 */
package org.egret.android.gameloader;

import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.GL2JNIView;

public class JniShell {
    public static native String encode(String url);

    public static native void setGameUpdateUrl(String url, String url2);

    public static native void nativeOnDownloadGameZipSuccess();

    public static native void nativeOnDownloadGameZipFailed();

    /**
     * A url that does not start with "/" is treated as an APK asset path by
     * GameLoader.prepareAssetZip.
     */
    public static void unzip(String url, String zipRoot) {
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        if (loader != null) {
            loader.unzip(url, zipRoot);
        }
    }

    public static void startGame() {
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        if (loader != null) {
            loader.start();
        }
    }

    public static void download(String url, String zipRoot) {
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        if (loader != null) {
            // Both values are stored before the download starts, so GameLoader.reload can repeat
            // the same request later.
            loader.setUrl(url);
            loader.setZipRoot(zipRoot);
            loader.download(url, zipRoot);
        }
    }

    public static void reloadGame() {
        GL2JNIView view = GL2JNIView.instance;
        if (view != null) {
            view.reload();
        }
    }

}
