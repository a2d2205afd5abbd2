/*
 * Connects an Android host app to the Egret native runtime. Options go into the GameOptions
 * singleton, the native libraries are loaded once, then EgretRuntime is started and its
 * FrameLayout is handed back as the game view. Host listener objects are kept only when reflection
 * finds the expected method names and signatures, and events are later delivered by invoking those
 * methods reflectively. Messages between script and host go through the ExternalInterface
 * singleton and are posted on the frame layout, so they are dropped while no view is held. Crash,
 * exit and reload events arrive through the EgretRuntimeCollecter listener methods.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.egret.bridge.externalinterface.ExternalInterface;
import org.egret.android.gameloader.GameLoader;
import org.egret.android.gameloader.SplashController;
import org.egret.android.util.FileUtil;
import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.egretframeworknative.egretjni.BitmapTool;
import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.EgretLog;
import org.egret.runtime.nest.Nest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EgretGameEngineBase implements EgretRuntimeCollecter.EgretRuntimeListener {
    /**
     * 数据定义
     */
    static final String TAG = EgretGameEngineBase.class.getName();

    /**
     * Holds a listener only if it has onEngineExit; onRuntimeExit invokes it, and it is cleared
     * once a runtime exit has been delivered.
     */
    Object engineListener;

    /**
     * Runtime view taken in game_engine_get_view and cleared by onStop, runtime exit and finalize;
     * while it is null, posted interface calls and callbacks are skipped.
     */
    FrameLayout framelayout;

    private static final String EGRET_JSON = "egret.json";

    /**
     * Guards native library loading per instance; it is set before loading starts, so a failed
     * load is not retried on a later init.
     */
    private boolean soLoaded;

    /**
     * Drives the loading view shown during reloads; it is attached to the runtime view in
     * game_engine_get_view and detached and dropped in onStop.
     */
    private SplashController splashController;

    /**
     * Static so the static onJsError can reach it; the last accepted listener replaces earlier
     * ones, and a runtime crash clears it for every instance.
     */
    private static Object errorListener;

    /**
     * Method names looked up by reflection on host listener and view objects.
     */
    public class GameEngineMethod {
        public static final String ON_ENGINE_EXIT = "onEngineExit";
        public static final String ON_GAME_CRASH = "onGameCrash";
        public static final String ON_GAME_ZIP_UPDATE_PROGRESS = "onGameZipUpdateProgress";
        public static final String ON_GAME_ZIP_UPDATE_ERROR = "onGameZipUpdateError";
        public static final String ON_GAME_ZIP_UPDATE_SUCCESS = "onGameZipUpdateSuccess";
        public static final String ON_JS_ERROR = "onJsError";
        public static final String ON_RUNTIME_ERROR = "onRuntimeError";
        public static final String ON_UPLOAD_TEXTURE_COMPLETE = "onUploadTextureComplete";
        public static final String ON_UPLOAD_TEXTURE_PROGRESS = "onUploadTextureProgress";
        public static final String ON_UPLOAD_TEXTURE_START = "onUploadTextureStart";
    }

    /**
     * Single-string callback registered with ExternalInterface for each event name.
     */
    private interface ICallback {
        void callBack(String content);
    }


    private EgretRuntime egretRuntime = new EgretRuntime();

    /**
     * Initialises the options singleton before any option can be set or read.
     */
    public EgretGameEngineBase() {
        GameOptions.getInstance().init();
        soLoaded = false;
        splashController = new SplashController();
    }

    /**
     * The component name is ignored; the Nest singleton is returned for any name.
     */
    public Object getComponent(String componentName) {
        return Nest.getInstance();
    }

    private boolean hasOnEngineExit(Object listener) {
        return ReflectUtil.hasMethod(listener, GameEngineMethod.ON_ENGINE_EXIT, null);
    }

    private boolean hasOnJsError(Object listener) {
        return ReflectUtil.hasMethod(listener, GameEngineMethod.ON_JS_ERROR, new Class[]{String.class, int.class, String.class});
    }

    private boolean hasOnGameCrash(Object listener) {
        return ReflectUtil.hasMethod(listener, GameEngineMethod.ON_GAME_CRASH, new Class[]{String.class});
    }

    private boolean hasOnRuntimeError(Object listener) {
        return ReflectUtil.hasMethod(listener, GameEngineMethod.ON_RUNTIME_ERROR, new Class[]{String.class, int.class, String.class});
    }

    private boolean hasOnLoadingViewProgress(View loadingView) {
        return ReflectUtil.hasMethod(loadingView, GameEngineMethod.ON_GAME_ZIP_UPDATE_PROGRESS, new Class[]{float.class});
    }

    private boolean hasOnLoadingViewError(View loadingView) {
        return ReflectUtil.hasMethod(loadingView, GameEngineMethod.ON_GAME_ZIP_UPDATE_ERROR, null);
    }

    private boolean hasOnLoadingViewSuccess(View loadingView) {
        return ReflectUtil.hasMethod(loadingView, GameEngineMethod.ON_GAME_ZIP_UPDATE_SUCCESS, null);
    }

    private boolean hasUploadTextureStart(Object view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_UPLOAD_TEXTURE_START, null);
    }

    private boolean hasUploadTextureProgress(Object view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_UPLOAD_TEXTURE_PROGRESS, new Class[]{String.class, boolean.class, int.class, int.class});
    }

    private boolean hasUploadTextureComplete(Object view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_UPLOAD_TEXTURE_COMPLETE, null);
    }

    /**
     * Does nothing with the given listener.
     */
    public void game_engine_set_game_zip_update_listener(Object listener) {

    }

    public Object game_engine_get_option(String key) {
        return GameOptions.getInstance().getOption(key);
    }

    /**
     * Copies each entry into the options singleton; keys are cast to String, so a map with a
     * non-String key throws ClassCastException part way through.
     */
    public void game_engine_set_options(HashMap options) {
        GameOptions gameOptions = GameOptions.getInstance();
        EgretLog.debug(TAG, "game_engine_set_options");
        Set<Map.Entry> set = options.entrySet();
        for (Map.Entry entry : set) {
            EgretLog.debug(TAG, entry.getKey() + ": " + entry.getValue());
            gameOptions.setOption((String) entry.getKey(), entry.getValue());
        }
    }

    public void game_engine_set_loading_view(View loadingView) {
        EgretLog.debug("EgretGameEngineBase", "game_engine_set_loading_view view=" + loadingView);
        // All three progress, error and success methods must exist; otherwise the view is ignored
        // and any earlier loading view stays in place.
        if (hasOnLoadingViewError(loadingView) && hasOnLoadingViewSuccess(loadingView) && hasOnLoadingViewProgress(loadingView)) {
            EgretLog.debug("EgretGameEngineBase", "    -----success");
            splashController.setLoadingView(loadingView);
        }
    }

    @Deprecated
    public void game_engine_set_secret_key(String secretKey) {
        GameOptions.getInstance().setOption("egret.runtime.password", secretKey);
    }

    public void game_engine_retry_download() {
        // The loader service may not be registered, in which case nothing is reloaded.
        GameLoader gameLoader = (GameLoader) EgretCore.getService("game_loader");
        if (gameLoader != null) {
            gameLoader.reload();
        }
    }

    public void game_engine_set_engine_listener(Object listener) {
        // An object without onEngineExit is ignored and the previous listener is kept.
        if (hasOnEngineExit(listener)) {
            engineListener = listener;
        }
    }

    public void game_engine_set_error_listener(Object listener) {
        // The listener is kept only if onJsError, onGameCrash and onRuntimeError all exist with
        // the signatures used when they are invoked later.
        if (hasOnJsError(listener) && hasOnGameCrash(listener) && hasOnRuntimeError(listener)) {
            setErrorListener(listener);
        }
    }

    public void game_engine_dumpAllTextures() {
        BitmapTool.dumpAllTextures();
    }

    /**
     * Returns false for a null view or one missing any of the three upload methods; true only
     * reports that the view was handed to BitmapTool.
     */
    public boolean game_engine_uploadAllTextures(Object view) {
        if (view == null) {
            return false;
        } else if (!hasUploadTextureStart(view) || !hasUploadTextureProgress(view) || !hasUploadTextureComplete(view)) {
            EgretLog.error("EgretGameEngineBase", "the listener must be have method: " +
                    "public void onUploadTextureStart();\n" +
                    "public void onUploadTextureProgress(final String imgFile, final isSuccess,int currentNum,int totalNum);\n" +
                    "public void onUploadTextureComplete();"

            );
            return false;
        }
        BitmapTool.uploadAllTextures(view);
        return true;
    }


    @Deprecated
    public void addCallBack(final String eventName, final Object obj) {
        setRuntimeInterface(eventName, obj);
    }

    /**
     * When script fires eventName, the content is posted to the UI thread and delivered to obj.
     * The layout is read when the event fires, not at registration, so registering before
     * game_engine_get_view works, but events that arrive while no view is held are lost.
     */
    public void setRuntimeInterface(final String eventName, final Object obj) {

        ExternalInterface.getInstance().addCallBack(eventName, new ICallback() {
            @Override
            public void callBack(final String content) {
                if (framelayout != null) {
                    framelayout.post(new Runnable() {

                        @Override
                        public void run() {
                            Class[] pramsTypes = new Class[]{String.class};
                            Object[] pramsValues = new Object[]{content};
                            // A lower-case callback(String) is preferred; callBack(String) is the
                            // fallback.
                            if (ReflectUtil.hasMethod(obj, "callback", pramsTypes)) {
                                ReflectUtil.invokeMethod(obj, "callback", pramsTypes, pramsValues);
                            } else {
                                ReflectUtil.invokeMethod(obj, "callBack", pramsTypes, pramsValues);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * A null map is ignored; each key is cast to String and each value is registered as its
     * handler.
     */
    public void setRuntimeInterfaceSet(HashMap interfaceSet) {
        if (interfaceSet != null) {
            Set<Map.Entry> set = interfaceSet.entrySet();
            for (Map.Entry entry : set) {
                setRuntimeInterface((String) entry.getKey(), entry.getValue());
            }
        }
    }


    public void enableEgretRuntimeInterface() {
        ExternalInterface.getInstance().enable();
    }

    @Deprecated
    public void call(final String eventName, final String content) {
        callEgretInterface(eventName, content);
    }

    /**
     * Posts the call so ExternalInterface runs it on the view's thread; with no view the call is
     * dropped.
     */
    public void callEgretInterface(final String eventName, final String content) {
        if (framelayout != null) {
            framelayout.post(new Runnable() {
                @Override
                public void run() {
                    EgretLog.debug(TAG, "call:ExternalInterface.getInstance().call(" + eventName + "," + content + ");");
                    ExternalInterface.getInstance().call(eventName, content);
                }
            });
        }
    }

    public void game_engine_onPause() {
        EgretLog.info("EgretGameEngine", "-------handleOnPause");
        if (egretRuntime != null) {
            egretRuntime.onPause();
        }
    }

    public void game_engine_onResume() {
        if (egretRuntime != null) {
            egretRuntime.onResume();
        }
    }

    public void game_engine_destory() {
        if (egretRuntime != null) {
            egretRuntime.destroy();
        }
    }

    public void game_engine_delete_cache() {
        if (egretRuntime != null) {
            egretRuntime.deleteCache();
        }
    }

    @Deprecated
    public void run() {
        enableEgretRuntimeInterface();
    }

    public void reloadGame() {
        if (egretRuntime != null) {
            egretRuntime.reloadGame();
        }
    }

    public void setErrorListener(Object listener) {
        // Null is ignored, so this cannot clear the listener; only a runtime crash does that.
        if (listener != null) {
            EgretGameEngineBase.errorListener = listener;
        }
    }


    /**
     * The int is boxed to Integer, which matches the int.class signature checked when the listener
     * was accepted.
     */
    public void onRuntimeError(String name, int error, String info) {
        Class[] pramsTypes = new Class[]{String.class, int.class, String.class};
        Object[] pramsValues = new Object[]{name, error, info};

        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_RUNTIME_ERROR, pramsTypes, pramsValues);
    }

    private boolean loadSo(String libDirPath) {
        // The explicit library path option wins; the egret.json list in libDirPath is tried only
        // when that option is unset.
        return loadSoByLocal() || loadSoByFile(libDirPath);
    }

    /**
     * Loads the listed libraries in order and stops at the first missing file. Libraries loaded
     * before it stay loaded: for the list [a.so, b.so] with b.so missing, a.so is loaded and false
     * is returned.
     */
    private boolean loadSoByFile(String libDirPath) {
        EgretLog.debug(TAG, "try to load so from " + libDirPath);
        ArrayList<String> soList = readSoConfigFile(libDirPath);
        if (soList == null || soList.isEmpty()) {
            EgretLog.error(TAG, "soList isEmpty ");
            return false;
        }
        for (String soName : soList) {
            File soFile = new File(libDirPath, soName);
            if (!soFile.exists()) {
                EgretLog.error(TAG, "unable to find " + soFile.getAbsolutePath());
                return false;
            }
            EgretLog.debug(TAG, "try to load library: " + soFile.getAbsolutePath());
            System.load(soFile.getAbsolutePath());
        }
        return true;
    }

    /**
     * Returns null when egret.json is missing, empty or malformed, and may return an empty list
     * when no entry ends in .so or .so.zip. Example: "libegret.so.zip" becomes "libegret.so",
     * while "x.txt" is skipped.
     */
    private ArrayList<String> readSoConfigFile(String libDirPath) {
        ArrayList<String> soList = null;
        File configFile = new File(libDirPath, EGRET_JSON);
        String configString = FileUtil.readText(configFile);
        if (configString != null && !configString.isEmpty()) {
            try {
                soList = new ArrayList<String>();
                JSONTokener jsonParser = new JSONTokener(configString);
                JSONObject jsonConfig = new JSONObject(jsonParser);
                JSONObject runtimeConfig = jsonConfig.getJSONObject("runtime");
                JSONArray runtimeLibraries = runtimeConfig.getJSONArray("library");
                for (int i = 0; i < runtimeLibraries.length(); i++) {
                    JSONObject soConfig = (JSONObject) runtimeLibraries.get(i);
                    String soFileName = soConfig.getString("name");
                    if (soFileName.endsWith(".so.zip")) {
                        // Cuts the four-character ".zip" suffix so the unpacked .so file name is
                        // looked up.
                        soList.add(soFileName.substring(0, soFileName.length() - ".zip".length()));
                    } else if (soFileName.endsWith(".so")) {
                        soList.add(soFileName);
                    }
                }
            } catch (Exception e) {
                // Any parse or cast failure discards entries collected so far, and the caller then
                // logs an empty list.
                e.printStackTrace();
                soList = null;
            }

        } else {
            EgretLog.error(TAG, "unable to find " + configFile.getAbsolutePath());
        }
        return soList;
    }

    private boolean loadSoByLocal() {
        boolean loadSucc = false;
        String localLib = "";
        try {
            // A non-String option value throws ClassCastException here; it is caught and localLib
            // stays empty.
            localLib = (String) game_engine_get_option("egret.runtime.sopath");
        } catch (Exception e) {
            EgretLog.debug(TAG, "none egret.runtime.sopath");
        }
        // Empty values and the literal text "null" both count as unset.
        if (localLib != null && !localLib.isEmpty() && !"null".equals(localLib)) {
            EgretLog.debug(TAG, "load from " + localLib);
            System.load(localLib);
            loadSucc = true;
        }

        return loadSucc;
    }

    /**
     * Logs the script error, then forwards name, line and stack to the shared listener.
     */
    public static void onJsError(String name, int line, String jsStack) {
        EgretLog.error(TAG, name + ": " + line + ":" + jsStack);
        Class[] pramsTypes = new Class[]{String.class, int.class, String.class};
        Object[] pramsValues = new Object[]{name, line, jsStack};

        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_JS_ERROR, pramsTypes, pramsValues);
    }

    public void onGameCrash(String type) {
        Class[] pramsTypes = new Class[]{String.class};
        Object[] pramsValues = new Object[]{type};

        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_GAME_CRASH, pramsTypes, pramsValues);
    }

    /**
     * Must run before game_engine_get_view, because it starts the runtime whose view that method
     * returns. Logs every option, picks how native libraries are loaded, then registers for
     * runtime events, enables the script interface and initialises the runtime.
     */
    public void game_engine_init(Context app) {
        EgretLog.enabled = true;
        EgretNativeUI.init(app);

        GameOptions gameOptions = GameOptions.getInstance();

        EgretLog.info(TAG, "game_engine_init");

        for (Map.Entry entry : (Set<Map.Entry>) gameOptions.getOptions().entrySet()) {
            EgretLog.debug(TAG, entry.getKey() + ": " + entry.getValue());
        }

        String libraryLoader = gameOptions.getStringOption("egret.runtime.libraryLoaderType");
        // Loader type 0 is the default when the option is absent; a non-numeric value throws
        // NumberFormatException.
        int loader = 0;
        if (libraryLoader != null) {
            loader = Integer.parseInt(libraryLoader);
        }

        if (!soLoaded) {
            soLoaded = true;
            // Type 0 and unknown types load the "egret" system library, type 1 loads nothing here,
            // and type 2 loads from a directory.
            switch (loader) {
                case 0:
                    System.loadLibrary("egret");
                    break;
                case 1:
                    break;
                case 2:
                    String libraryRoot = gameOptions.getStringOption("egret.runtime.libraryRoot");
                    if (libraryRoot == null) {
                        // egretRoot serves as the library directory when no libraryRoot option is
                        // set.
                        libraryRoot = gameOptions.getStringOption("egret.runtime.egretRoot");
                    }
                    boolean isSuccess = loadSo(libraryRoot);
                    if (!isSuccess) {
                        EgretLog.error(TAG, "fails to load egret libraries");
                        // Returning here skips listener registration and runtime init, while
                        // soLoaded stays true, so a second init call goes on to start the runtime
                        // without loading anything.
                        return;
                    }
                    break;
                default:
                    System.loadLibrary("egret");
                    break;
            }
        }

        EgretRuntimeCollecter.setEgretRuntimeListener(this, app);
        enableEgretRuntimeInterface();
        egretRuntime.init(app, this);
    }

    public View game_engine_get_view() {
        // Stores the view so interface calls can be posted on it, and attaches the splash
        // controller to it.
        framelayout = egretRuntime.getView();
        splashController.attach(framelayout, this);
        return framelayout;
    }

    public void game_engine_onStop() {
        // Logging is turned off before teardown. Releasing the interface, dropping the view and
        // detaching the splash stop further posted messages and loading-view updates.
        EgretLog.enabled = false;
        EgretLog.info(TAG, " game_engine_onStop 0");
        ExternalInterface.release();
        EgretLog.info(TAG, " game_engine_onStop 1");
        this.framelayout = null;
        if (splashController != null) {
            splashController.detach();
            splashController = null;
        }
        EgretNativeUI.destoryLoadingBar();
        if (egretRuntime != null) {
            egretRuntime.stop();
        }
        System.gc();
    }


    @Override
    public void finalize() throws Throwable {
        EgretLog.info("EgretGameEngine", "EgretGameEngine finalize");
        if (framelayout != null) {
            framelayout.removeAllViews();
            framelayout = null;
        }
        super.finalize();
    }

    /**
     * Invokes the no-argument onEngineExit on the registered engine listener.
     */
    final void onRuntimeExit() {
        ReflectUtil.invokeMethod(engineListener, GameEngineMethod.ON_ENGINE_EXIT, null, null);
    }


    @Override
    public void onEgretRuntimeCrash(Context context, String errorFilePath) {
        EgretLog.error(TAG, errorFilePath);
        // The crash file path is reported as the crash type, and the static listener is then
        // cleared, so it hears of only one crash.
        onGameCrash(errorFilePath);
        errorListener = null;
    }

    @Override
    public void onEgretRuntimeExit(Context context) {
        EgretLog.info("EgretGameEngine", "onEgretRuntimeExit ");
        // The listener is notified on the UI thread and then dropped. The view is cleared at once,
        // so interface traffic stops even before that runnable runs.
        EgretNativeUI.runOnUIThread(new Runnable() {
            public void run() {
                EgretLog.info("EgretGameEngine", "onEgretRuntimeExit listener onEngineExit ");
                onRuntimeExit();
                engineListener = null;
                System.gc();
            }
        });
        framelayout = null;
    }

    @Override
    public void onReloadStart() {
        splashController.addLoadingView();
        // Shows the loading view and sets its progress to 1.0 when a reload starts.
        splashController.setProgress(1.0F);
    }

    @Override
    public void onReloadComplete(boolean isSuccess) {
        EgretLog.info(TAG, "onReloadComplete isSuccess = " + isSuccess);
        splashController.removeLoadingView();
    }

    @Override
    public void onReloadProgress(float percent) {
        EgretLog.info(TAG, "onReloadProgress percent = " + percent + "%");
        // The percent value is passed through unchanged; only the log line adds a percent sign.
        splashController.setProgress(percent);
    }

}
