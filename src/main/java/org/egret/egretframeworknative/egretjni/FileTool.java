/*
 * One static slot shared by the process: EgretRuntime.init fills it from the context, and it is
 * null before that; this class never clears it.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;

/**
 * Holds the app's AssetManager, where the game code bundled in the app's assets is read.
 */
public class FileTool {

    private static AssetManager assetManager;

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static void setAssetManager(AssetManager manager) {
        assetManager = manager;
    }
}
