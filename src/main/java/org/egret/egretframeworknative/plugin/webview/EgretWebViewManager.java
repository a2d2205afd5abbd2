/*
 * Runtime plugin that owns at most one EgretWebView and bridges it to the game engine. onCreate
 * stores the context and registers EgretWebViewCallback instances, which call createWebView and
 * executeMethod. Page scripts reach back through "egret_runtime_context", whose sendMessage
 * forwards text to the engine under "webview_to_runtime_js_data".
 */
package org.egret.egretframeworknative.plugin.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.RuntimePlugin;

public class EgretWebViewManager implements RuntimePlugin {

    private static final String WEBVIEW_TO_RUNTIME_JS = "webview_to_runtime_js_data";
    public static final String TAG = "EgretWebView";
    private Context context;
    private EgretWebView rootWebView;

    private EgretGameEngineBase gameEngine;

    public EgretWebViewManager(EgretGameEngineBase gameEngine) {
        this.gameEngine = gameEngine;
    }


    /**
     * Both keys map to separate callbacks that route to this same manager, so the runtime can use
     * either name.
     */
    private void run() {
        Log.d(TAG, "Egret WebView Plugin run");
        HashMap runtimeInterfaceSet = new HashMap<>();
        runtimeInterfaceSet.put("newWebViewInstance", new EgretWebViewCallback(this));
        runtimeInterfaceSet.put(TAG, new EgretWebViewCallback(this));
        gameEngine.setRuntimeInterfaceSet(runtimeInterfaceSet);
    }

    @JavascriptInterface
    public void close() {
        Log.e(TAG, "close");
    }

    @JavascriptInterface
    public void sendMessage(String message) {
        // The page's text goes to the engine unchanged, with no parsing here.
        Log.d(TAG, "sendMessage:" + message);
        gameEngine.callEgretInterface(WEBVIEW_TO_RUNTIME_JS, message);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void createWebView(String urlStr) {
        // Needs onCreate to have stored the context first.
        EgretWebView theWebView = new EgretWebView(context);
        theWebView.setHorizontalScrollBarEnabled(false);
        theWebView.setVerticalScrollbarOverlay(false);
        theWebView.setVerticalScrollBarEnabled(false);
        theWebView.addJavascriptInterface(this, "egret_runtime_context");

        theWebView.setWebChromeClient(new WebChromeClientImpl(context));

        WebSettings webSettings = theWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        theWebView.getSettings().setLoadWithOverviewMode(true);

        // The new view starts loading before the old one is closed and destroyed. Only the newest
        // view is kept as rootWebView, the view that executeMethod and onDestory act on.
        theWebView.initWithUrl(urlStr);
        if (rootWebView != null) {
            rootWebView.close();
            rootWebView.destroy();
        }
        rootWebView = theWebView;
    }

    public void executeMethod(String methodName, String paramStr) {
        // escape backslashes first, then quotes and line terminators, so the parameter stays inside
        // the JS string literal
        paramStr = paramStr.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // For methodName "f" and paramStr a"b the result is javascript:f("a\"b"); which calls the
        // page function with the original text as one string argument.
        String url = "javascript:" + methodName + "(\"" + paramStr + "\");";
        rootWebView.loadUrl(url);
    }

    public Object invokeMethod(Context context, String methodName, Bundle data) {
        return null;
    }

    @Override
    public void onCreate(Context context) {
        this.context = context;
        run();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestory() {
        // Only the current view is destroyed here; earlier ones were already destroyed when they
        // were replaced.
        if (rootWebView != null) {
            rootWebView.destroy();
        }
        Log.d(TAG, "onDestory");
    }
}
