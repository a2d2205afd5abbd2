/*
 * Robolectric tests of the engine's entry points. Each test gets a fresh Host whose engine is
 * already initialised. It calls into EgretGameEngineBase, EgretRuntimeCollecter, ExternalInterface
 * and related classes, then checks the host's listeners, views and dialogs and the lines printed.
 * Listener stands for a host object the engine calls by reflection and records each call as text,
 * in order; UserPlugin is a custom nest plugin. fromGame delivers a game message from a new thread
 * and joins it, so the message arrives off the UI thread and the call has returned before the test
 * goes on.
 */
package org.egret.egretframeworknative.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.egret.Host;
import org.egret.android.gameloader.GameLoader;
import org.egret.android.util.FileUtil;
import org.egret.bridge.externalinterface.ExternalInterface;
import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.plugin.webview.EgretWebViewManager;
import org.egret.runtime.executor.JniShell;
import org.egret.runtime.executor.ThreadTaskScheduler;
import org.egret.runtime.nest.Nest;
import org.egret.runtime.nest.NestAction;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own host and engine.
     */
    private final Host host = new Host(Collections.<String, Object>emptyMap());

    /** A host's listener, declared as an inner class that is not public. */
    class Listener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * This records where callBack ran, for the UI-thread check.
         */
        Thread thread;

        public void callBack(String content) {
            thread = Thread.currentThread();
            calls.add(content);
        }

        public void onEngineExit() {
            calls.add("exit");
        }

        public void onGameCrash(String file) {
            calls.add("crash " + file);
        }

        public void onJsError(String name, int line, String stack) {
            calls.add("js " + name + ":" + line);
        }

        public void onRuntimeError(String name, int error, String info) {
            calls.add("runtime " + name);
        }

        public void onUploadTextureStart() {
            calls.add("upload start");
        }

        /**
         * Progress calls are deliberately not recorded, so the list shows only start and complete.
         */
        public void onUploadTextureProgress(String file, boolean isSuccess, int current, int total) {
        }

        public void onUploadTextureComplete() {
            calls.add("upload complete");
        }
    }

    /**
     * The class is public and static, so the test can make it with new and register it as a nest
     * plugin.
     */
    public static class UserPlugin {
        public void login(NestAction action) throws Exception {
            // For the param {"name":"ann"} the reply data is {"token":"ann"}.
            action.sendToRuntime(new JSONObject().put("token", action.getParams().getString("name")));
        }

        public void logout(NestAction action) {
            // A null result produces a reply with no data field, as the logout check below
            // expects.
            action.invokeCallback(null);
        }
    }

    private static void fromGame(final String name, final String content) throws Exception {
        Thread engine = new Thread(() -> ExternalInterface.onGameMessage(name, content));
        engine.start();
        engine.join();
    }

    @Test
    public void initShowsTheGameViewAndRegistersTheServices() {
        ViewGroup view = (ViewGroup) host.view;
        // The GL view is the first child of the engine's view.
        assertSame(GL2JNIView.instance, view.getChildAt(0));
        assertTrue(((ThreadTaskScheduler) EgretCore.getService("executor")).isStarted());
        assertTrue(EgretCore.getService("game_loader") instanceof GameLoader);
    }

    @Test
    public void deleteCacheRemovesTheGameCodeAndStopLetsGoOfTheRuntime() throws Exception {
        File root = new File(host.activity.getFilesDir(), "egret");
        assertTrue(FileUtil.writeText(new File(root, "game/main.js"), "run();"));
        // The cache folder to delete is taken from this option.
        GameOptions.getInstance().setOption("egret.runtime.egretRoot", root.getPath());
        host.engine.game_engine_delete_cache();
        assertFalse(root.exists());

        Listener listener = new Listener();
        host.engine.setRuntimeInterface("score", listener);
        host.engine.game_engine_onStop();
        // onStop happened before this message, so the registered listener must not get it, even
        // after the looper is idled.
        fromGame("score", "42");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.calls.isEmpty());
        assertNull(EgretCore.getService("game_loader"));
        assertNull(GL2JNIView.instance);
    }

    @Test
    public void postedTasksRunInOrderAndWaitWhileThePausedEngineResumes() throws Exception {
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            // The engine is paused after task 1 is posted and before tasks 2 and 3.
            if (n == 2) host.engine.game_engine_onPause();
            EgretCore.post(() -> {
                threads.add(Thread.currentThread());
                ran.add(n);
            });
        }
        Host.await("first task", () -> ran.size() == 1);
        host.engine.game_engine_onResume();
        // Resuming takes a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Thread.sleep(200);
        // After 200 ms the held tasks still have not run, so the Java-side resume alone does not
        // release them.
        assertEquals(Arrays.asList(1), ran);

        // The native resume releases the held tasks, and they run in the order they were posted.
        JniShell.setNativeResumed();
        Host.await("held tasks", () -> ran.size() == 3);
        assertEquals(Arrays.asList(1, 2, 3), ran);
        // Posted tasks run on the GL thread, not on the test thread.
        assertTrue(threads.get(0).getName().startsWith("GLThread"));
    }

    @Test
    public void gameMessagesReachTheHostOnTheUiThreadAndTheHostReachesTheGame() throws Exception {
        final Listener listener = new Listener();
        host.engine.setRuntimeInterface("score", listener);
        fromGame("score", "42");
        Host.await("callback", () -> listener.calls.contains("42"));
        // The callback ran on the main looper's thread, even though the message came from another
        // thread.
        assertSame(Looper.getMainLooper().getThread(), listener.thread);

        host.engine.callEgretInterface("hud", "hello");
        // callEgretInterface prints "call(hud, hello)" for the name "hud" and the text "hello".
        Host.awaitLine("call(hud, hello)");
    }

    @Test
    public void runtimeEventsReachTheListeners() throws Exception {
        Listener listener = new Listener();
        host.engine.game_engine_set_engine_listener(listener);
        host.engine.game_engine_set_error_listener(listener);
        EgretGameEngineBase.onJsError("main.js", 3, "stack");
        EgretRuntimeCollecter.onRuntimeCrash("/data/crash.txt");
        EgretRuntimeCollecter.onRuntimeExit();
        shadowOf(Looper.getMainLooper()).idle();
        // The error, crash and exit listeners receive their events in the order they were raised.
        assertEquals(Arrays.asList("js main.js:3", "crash /data/crash.txt", "exit"), listener.calls);
    }

    @Test
    public void reloadShowsTheLoadingViewWithItsProgressThenRemovesIt() throws Exception {
        host.engine.reloadGame();
        // reloadGame prints this line, and the test then raises the reload events itself.
        Host.awaitLine("nativeReload()");
        EgretRuntimeCollecter.onReloadStart();
        EgretRuntimeCollecter.onReloadProgress(40f);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(host.view, host.loadingView.getParent());
        // The reload start is reported to the view as progress 1.0, and onReloadProgress passes 40
        // through unchanged.
        assertEquals(Arrays.asList("progress 1.0", "progress 40.0"), host.calls);

        EgretRuntimeCollecter.onReloadComplete(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A completed reload removes the loading view.
        assertNull(host.loadingView.getParent());
    }

    @Test
    public void uploadAllTexturesNeedsAFullListener() {
        // Neither null nor a plain Object has the upload methods, so both are refused.
        assertFalse(host.engine.game_engine_uploadAllTextures(null));
        assertFalse(host.engine.game_engine_uploadAllTextures(new Object()));
        Listener listener = new Listener();
        assertTrue(host.engine.game_engine_uploadAllTextures(listener));
        // The start and complete calls have already happened when the method returns, with no
        // looper idling.
        assertEquals(Arrays.asList("upload start", "upload complete"), listener.calls);
    }

    @Test
    public void networkInfoRepliesWithTheConnection() throws Exception {
        // This is the reply the game receives: the action followed by the network state.
        String reply = "call(egret.networkInfo, {\"action\":\"%s\",\"data\":\"%s\"})";
        ShadowConnectivityManager connectivity = shadowOf(host.activity.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        fromGame("egret.networkInfo", "{\"action\":\"getNetworkInfo\"}");
        // The only connection is mobile and it is down, so the reply's data is "none".
        Host.awaitLine(String.format(reply, "getNetworkInfo", "none"));

        fromGame("egret.networkInfo", "{\"action\":\"listenNetworkInfoChanged\"}");
        // Idling lets the listen request finish on the UI thread before the network changes.
        shadowOf(Looper.getMainLooper()).idle();
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connected Wi-Fi network plus the connectivity broadcast makes the listener reply
        // "wifi".
        Host.awaitLine(String.format(reply, "listenNetworkInfoChanged", "wifi"));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are the detailed state, type, subtype 0, availability and state, kept
        // consistent with connected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void theGameCreatesAWebViewAndCallsItsMethod() throws Exception {
        fromGame("newWebViewInstance", "{\"action\":\"createHiddenWebView\",\"data\":{\"url\":\"file:///android_asset/a.html\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        List<?> plugins = ReflectionHelpers.getField(ReflectionHelpers.getField(host.engine, "egretRuntime"), "plugins");
        // The web view plugin is taken by its position in the runtime's plugin list.
        WebView webView = ReflectionHelpers.getField(plugins.get(2), "rootWebView");
        assertEquals("file:///android_asset/a.html", shadowOf(webView).getLastLoadedUrl());

        fromGame(EgretWebViewManager.TAG, "{\"action\":\"callWebViewMethod\",\"data\":{\"methodName\":\"greet\",\"paramStr\":\"a\\\"b\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // The paramStr a"b is quoted and escaped into the script, giving
        // javascript:greet("a\"b");.
        assertEquals("javascript:greet(\"a\\\"b\");", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theEditBoxShowsTheTextAndHandsBackWhatWasTyped() throws Exception {
        EgretNativeUI.showEditBoxDialog("{\"title\":\"Name\",\"text\":\"Ann\",\"inputMode\":1,\"inputFlag\":0,"
                + "\"returnType\":6,\"maxLength\":5}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText editText = ReflectionHelpers.getField(dialog, "editText");
        assertEquals("Ann", editText.getText().toString());
        // returnType 6 shows up as IME_ACTION_DONE on the edit text.
        assertEquals(EditorInfo.IME_ACTION_DONE, editText.getImeOptions());

        editText.setText("Annabel");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());
        // The DONE action closes the dialog, and maxLength 5 cuts "Annabel" down to "Annab".
        Host.awaitLine("nativeOnTextInputFinished(Annab)");
    }

    @Test
    public void nestRunsACustomPluginAndAnswersWhatNoModuleSupports() throws Exception {
        String unknown = "{\"module\":\"IAP\",\"action\":\"pay\"}";
        // "IAP" does not match the "iap" module, so this message is dropped and logged.
        fromGame("nest", unknown);
        fromGame("nest", "{\"module\":\"iap\",\"action\":\"pay\",\"param\":{\"price\":1}}");
        // The known module iap answers pay with an errorMessage saying it is not supported.
        Host.awaitLine("call(nest, {\"action\":\"pay\",\"module\":\"iap\",\"data\":{\"errorMessage\":\"iap.pay is not supported\"}})");

        // Custom mode sends the action to a registered plugin's method of the same name.
        GameOptions.getInstance().setOption("egret.runtime.nest", "custom");
        Nest.getInstance().registerPlugin("user", new UserPlugin());
        fromGame("nest", "{\"module\":\"user\",\"action\":\"login\",\"param\":{\"name\":\"ann\"}}");
        Host.awaitLine("call(nest, {\"action\":\"login\",\"module\":\"user\",\"data\":{\"token\":\"ann\"}})");

        // An unknown module is dropped in custom mode too, which accounts for the second log line.
        fromGame("nest", unknown);
        fromGame("nest", "{\"module\":\"user\",\"action\":\"logout\"}");
        Host.awaitLine("call(nest, {\"action\":\"logout\",\"module\":\"user\"})");
        // Both modes drop a message for a module that does not exist, and log it.
        assertEquals(2, ShadowLog.getLogsForTag("Nest").stream()
                .filter(log -> log.msg.equals("could not find nest module :IAP")).count());
    }
}
