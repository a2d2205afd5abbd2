/*
 * Java entry points to the engine's texture handling; both calls go straight to native code, and
 * this class keeps no state.
 */
package org.egret.egretframeworknative.egretjni;

/**
 * The textures are the engine's: dumping and uploading them are native.
 */
public class BitmapTool {

    public static native void dumpAllTextures();

    /**
     * The engine calls the listener's onUploadTextureStart(), onUploadTextureProgress(String,
     * boolean, int, int) for each texture and onUploadTextureComplete().
     */
    public static native void uploadAllTextures(Object listener);
}
