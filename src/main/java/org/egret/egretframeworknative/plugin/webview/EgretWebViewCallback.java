/*
 * Parses JSON messages from the runtime and routes them to EgretWebViewManager. A message has the
 * form {"action": ..., "data": {...}}. The action "createHiddenWebView" reads data.url and asks
 * the manager to build a new web view. The action "callWebViewMethod" reads data.methodName and
 * data.paramStr and asks the manager to run that page function.
 */
package org.egret.egretframeworknative.plugin.webview;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EgretWebViewCallback {

    private static final String JS_KEY_ACTION = "action";
    private static final String JS_KEY_DATA = "data";

    private static final String RUNTIME_JS_TO_WEBVIEW_URL = "url";
    private static final String RUNTIME_JS_TO_WEBVIEW_OFFSET = "offset";

    private static final String OFFSET_LEFT_TOP_X = "left_top_x";
    private static final String OFFSET_LEFT_TOP_Y = "left_top_y";
    private static final String OFFSET_RIGHT_BOTTOM_X = "right_bottom_x";
    private static final String OFFSET_RIGHT_BOTTOM_Y = "right_bottom_y";
    private EgretWebViewManager manager;

    public EgretWebViewCallback(EgretWebViewManager manager) {
        this.manager = manager;
    }

    public void callBack(String message) {
        Log.d(EgretWebViewManager.TAG, "get callback : " + message);
        String action = null;
        JSONObject data = null;
        try {
            JSONObject json = new JSONObject(message);
            action = json.getString(JS_KEY_ACTION);
            data = json.getJSONObject(JS_KEY_DATA);
        } catch (JSONException e) {
            Log.e(EgretWebViewManager.TAG, "new WebView instance fails");
        }
        if (action == null) {
            return;
        }
        if (action.equals("createHiddenWebView")) {
            createWebView(data);
        } else if (action.equals("callWebViewMethod")) {
            callWebViewMethod(data);
        }
    }

    private void callWebViewMethod(JSONObject data) {
        try {
            // Both keys are required; if either is missing, the exception is logged and nothing
            // runs.
            String methodName = data.getString("methodName");
            String paramStr = data.getString("paramStr");
            manager.executeMethod(methodName, paramStr);
        } catch (JSONException e) {
            Log.e(EgretWebViewManager.TAG, e.getMessage());
        }
    }

    private void createWebView(JSONObject data) {
        String urlStr = null;
        try {
            urlStr = data.getString("url");
        } catch (JSONException e) {
            Log.e(EgretWebViewManager.TAG, "new WebView instance fails");
        }
        // A missing url is only logged, so no web view is created or replaced.
        if (urlStr != null) {
            manager.createWebView(urlStr);
        }
    }
}
