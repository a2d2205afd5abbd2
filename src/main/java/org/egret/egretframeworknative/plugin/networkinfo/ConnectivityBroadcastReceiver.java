/*
 * Forwards every broadcast it receives to the plugin without reading the intent; which broadcasts
 * arrive depends on the filter it is registered with.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the plugin of each connectivity change.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private final NetworkInfoPlugin plugin;

    public ConnectivityBroadcastReceiver(NetworkInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.onNetworkChange();
    }
}
