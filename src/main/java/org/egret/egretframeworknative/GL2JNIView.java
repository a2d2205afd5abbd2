/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context and whose renderer passes surface creation,
 * size changes and every frame to native code on the GL thread. Each new view makes itself the
 * static instance that NativeBridge posts to, so the last one built wins.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GLES 2 view. Its renderer hands the surface and each frame to the engine, and tasks
 * for the engine run on its GL thread.
 */
public class GL2JNIView extends GLSurfaceView {

    public static GL2JNIView instance;

    public GL2JNIView(Context context) {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeOnSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeOnSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                nativeOnDrawFrame();
            }
        });
        instance = this;
    }

    public void reload() {
        // Queued, so the reload runs on the GL thread between frames rather than on the caller's
        // thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeReload();
            }
        });
    }

    private static native void nativeOnSurfaceCreated();

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeOnDrawFrame();

    private static native void nativeReload();
}
