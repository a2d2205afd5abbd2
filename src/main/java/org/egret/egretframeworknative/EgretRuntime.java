/*
 * Builds and drives the engine's runtime. init sets the asset manager, starts and registers the
 * executor and game loader, makes the GL view inside a FrameLayout, creates the plugins and sets
 * up Nest. onPause and onResume go to the GL view and every plugin. The engine's task queue is
 * paused here but resumed only from NativeBridge. stop clears the services and the static GL view
 * slot, and destroy ends the plugins and the native UI.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import org.egret.android.gameloader.GameLoader;
import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.egretframeworknative.plugin.networkinfo.NetworkInfoPlugin;
import org.egret.egretframeworknative.plugin.systemidle.SystemIdlePlugin;
import org.egret.egretframeworknative.plugin.webview.EgretWebViewManager;
import org.egret.runtime.executor.ThreadTaskScheduler;
import org.egret.runtime.nest.Nest;

/**
 * The runtime behind EgretGameEngineBase: its services, its game view and its plugins.
 */
public class EgretRuntime {

    private static final String TAG = "EgretRuntime";

    private FrameLayout view;

    private GL2JNIView glView;

    private final ArrayList<RuntimePlugin> plugins = new ArrayList<RuntimePlugin>();

    public void init(Context context, EgretGameEngineBase engine) {
        FileTool.setAssetManager(context.getAssets());

        ThreadTaskScheduler executor = new ThreadTaskScheduler();
        // Started before it is registered, so any code that looks up "executor" gets a running
        // scheduler.
        executor.start();
        EgretCore.registerService("executor", executor);
        EgretCore.registerService("game_loader", new GameLoader());

        // The GL2JNIView constructor makes itself GL2JNIView.instance, so from here
        // NativeBridge.post reaches this view's GL thread.
        glView = new GL2JNIView(context);
        view = new FrameLayout(context);
        view.addView(glView);

        // Every lifecycle call goes to the plugins in this list order.
        plugins.add(new SystemIdlePlugin());
        plugins.add(new NetworkInfoPlugin(engine));
        plugins.add(new EgretWebViewManager(engine));
        for (RuntimePlugin plugin : plugins) {
            plugin.onCreate(context);
        }

        Nest nest = Nest.getInstance();
        nest.init(engine, context);
        engine.setRuntimeInterface("nest", nest);
    }

    public FrameLayout getView() {
        return view;
    }

    /**
     * Tasks posted to the engine are held until the engine reports that it has resumed
     * (NativeBridge.onNativeResumed).
     */
    public void onPause() {
        // glView is null before init, so a pause without init only pauses the task queue.
        if (glView != null) glView.onPause();
        for (RuntimePlugin plugin : plugins) {
            plugin.onPause();
        }
        EgretCore.getTaskQueue().pause();
    }

    public void onResume() {
        if (glView != null) glView.onResume();
        for (RuntimePlugin plugin : plugins) {
            plugin.onResume();
        }
    }

    public void reloadGame() {
        if (glView != null) glView.reload();
    }

    /**
     * Deletes the game code kept under egret.runtime.egretRoot, so that the next download fetches
     * it anew.
     */
    public void deleteCache() {
        String root = GameOptions.getInstance().getStringOption("egret.runtime.egretRoot");
        // With no root option, nothing is deleted.
        if (root != null) {
            EgretLog.info(TAG, "delete cache " + root);
            FileUtil.delete(new File(root));
        }
    }

    public void destroy() {
        for (RuntimePlugin plugin : plugins) {
            plugin.onDestory();
        }
        EgretNativeUI.destory();
    }

    public void stop() {
        EgretCore.clearServices();
        // Clears the slot only while it still holds this runtime's view, so a view made by a later
        // init is kept.
        if (GL2JNIView.instance == glView) {
            GL2JNIView.instance = null;
        }
    }
}
