/*
 * A static relay from the engine to one host listener. setEgretRuntimeListener stores the listener
 * and a context. Each static event method passes its event on, or drops it when no listener is
 * set.
 */
package org.egret.egretframeworknative;

import android.content.Context;

/**
 * Takes the engine's runtime events (crash, exit, reload) and hands them to the listener.
 */
public class EgretRuntimeCollecter {

    public interface EgretRuntimeListener {
        void onEgretRuntimeCrash(Context context, String errorFilePath);

        void onEgretRuntimeExit(Context context);

        void onReloadStart();

        void onReloadComplete(boolean isSuccess);

        void onReloadProgress(float percent);
    }

    private static EgretRuntimeListener listener;

    private static Context context;

    /**
     * Replaces any earlier pair; passing null as the listener turns forwarding off. The context is
     * handed only to the crash and exit events.
     */
    public static void setEgretRuntimeListener(EgretRuntimeListener runtimeListener, Context appContext) {
        listener = runtimeListener;
        context = appContext;
    }

    /**
     * Called by the engine when the game crashed, with the path of the crash file.
     */
    public static void onRuntimeCrash(String errorFilePath) {
        if (listener != null) listener.onEgretRuntimeCrash(context, errorFilePath);
    }

    public static void onRuntimeExit() {
        if (listener != null) listener.onEgretRuntimeExit(context);
    }

    public static void onReloadStart() {
        if (listener != null) listener.onReloadStart();
    }

    public static void onReloadProgress(float percent) {
        if (listener != null) listener.onReloadProgress(percent);
    }

    public static void onReloadComplete(boolean isSuccess) {
        if (listener != null) listener.onReloadComplete(isSuccess);
    }
}
