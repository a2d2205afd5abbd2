/*
 * Parses the action out of each JSON message and hands it to NetworkInfoPlugin; callBack(String)
 * is the public method that ExternalInterface looks up by name.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's "egret.networkInfo" messages: {"action":"getNetworkInfo"} and
 * {"action":"listenNetworkInfoChanged"}.
 */
public class EgretNetworkInfoCallback {

    private final NetworkInfoPlugin plugin;

    public EgretNetworkInfoCallback(NetworkInfoPlugin plugin) {
        this.plugin = plugin;
    }

    public void callBack(String message) {
        String action;
        try {
            // Text that is not JSON, or that lacks an action, is logged and dropped.
            action = new JSONObject(message).getString("action");
        } catch (JSONException e) {
            Log.e("NetworkInfoPlugin", "bad message: " + message);
            return;
        }
        if ("getNetworkInfo".equals(action)) {
            plugin.notifyCurrentNetworkInfo();
        } else if ("listenNetworkInfoChanged".equals(action)) {
            plugin.registerNetStateReceiver();
        }
    }
}
