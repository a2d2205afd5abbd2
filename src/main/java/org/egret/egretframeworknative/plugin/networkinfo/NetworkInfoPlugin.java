/*
 * Reports the device's network type to the game engine's runtime as one of "wifi", "mobile",
 * "none" or "unknown". onCreate stores the context and registers an EgretNetworkInfoCallback under
 * the "egret.networkInfo" key. That same key is used when JSON messages are pushed back through
 * callEgretInterface. getNetWorkType checks the ACCESS_NETWORK_STATE permission and then takes the
 * first connected network; onNetworkChange and notifyCurrentNetworkInfo wrap its result in
 * messages that differ only by action. onCreate must run before the other methods, because they
 * all read the stored context.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.RuntimePlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoPlugin implements RuntimePlugin
{
    private Context context;
    private String TAG = "egret.networkInfo";
    private String currentNetworkInfo = "init";
    private static String WIFI = "wifi";
    private static String UNKNOWN = "unknown";
    private static String MOBILE = "mobile";
    private static String NONE = "none";

    private EgretGameEngineBase gameEngine;

    private ConnectivityBroadcastReceiver receiver;

    public NetworkInfoPlugin(EgretGameEngineBase gameEngine) {
        this.gameEngine = gameEngine;
    }

    /**
     * Returns the first network, in getAllNetworkInfo order, whose state is CONNECTED. It returns
     * null when the manager is null, the array is null or nothing is connected. If a connected
     * mobile network is listed before wifi, mobile is returned even when wifi is also up.
     */
    private NetworkInfo getAvailableNetworkInfo(ConnectivityManager connectivity, Context context) {
        NetworkInfo info = null;
        if (connectivity != null) {
            NetworkInfo[] infoArray = connectivity.getAllNetworkInfo();
            if (infoArray != null) {
                for (int index = 0; index < infoArray.length; index++) {
                    if (infoArray[index].getState() == NetworkInfo.State.CONNECTED) {
                        info = infoArray[index];
                        break;
                    }
                }
            }
        }

        return info;

    }

    private ConnectivityManager getConnectivityManager(Context context) {

        // Without ACCESS_NETWORK_STATE the method returns null instead of querying the service,
        // and getNetWorkType turns that null into "unknown".
        boolean permission = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                "android.permission.ACCESS_NETWORK_STATE", context.getPackageName()));

        ConnectivityManager connectivity = null;

        if (permission) {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {

            Log.w("NetworkInfoPlugin", "未提供指定的权限");
        }

        return connectivity;
    }

    /**
     * Maps the lookup to a name: a null manager gives "unknown", no connected network gives "none"
     * and TYPE_WIFI gives "wifi". Every other connected type, including ones that are not
     * cellular, gives "mobile".
     */
    public String getNetWorkType() {
        ConnectivityManager connectivityManager = getConnectivityManager(this.context);

        String connectionTypeName = UNKNOWN;

        if (connectivityManager == null) {
            connectionTypeName = UNKNOWN;

        } else {
            NetworkInfo info = getAvailableNetworkInfo(connectivityManager, this.context);
            if (info == null) {
                connectionTypeName = NONE;
            } else {
                int connectionType = info.getType();
                // wifi
                if (connectionType == ConnectivityManager.TYPE_WIFI) {
                    connectionTypeName = WIFI;
                }else{
                    connectionTypeName = MOBILE;
                }
            }
        }

        return connectionTypeName;
    }

    @Override
    public void onCreate(Context context) {
        this.context = context;
        // The runtime addresses this plugin by TAG, the same key used for outgoing messages.
        HashMap runtimeInterfaceSet = new HashMap<>();
        runtimeInterfaceSet.put(TAG, new EgretNetworkInfoCallback(this));
        gameEngine.setRuntimeInterfaceSet(runtimeInterfaceSet);
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestory() {
        // The receiver is non-null only after registerNetStateReceiver has run, so without that
        // call there is nothing to unregister.
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }


    /**
     * Needs onCreate to have run first, since it registers through the stored context.
     */
    public void registerNetStateReceiver() {
        receiver = new ConnectivityBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Sends a message such as {"action":"listenNetworkInfoChanged","data":"wifi"} under TAG. A
     * JSONException only prints its stack trace, and then nothing is sent.
     */
    public void onNetworkChange() {
        String networkInfo = getNetWorkType();
        JSONObject toRuntime = new JSONObject();
        try {
            toRuntime.put("action", "listenNetworkInfoChanged");
            toRuntime.put("data", networkInfo);

            String data = toRuntime.toString();
            this.gameEngine.callEgretInterface(TAG, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same message shape as onNetworkChange; the action value "getNetworkInfo" is the
     * only difference.
     */
    public void notifyCurrentNetworkInfo() {
        String networkInfo = getNetWorkType();
        JSONObject toRuntime = new JSONObject();
        try {
            toRuntime.put("action", "getNetworkInfo");
            toRuntime.put("data", networkInfo);

            String data = toRuntime.toString();
            this.gameEngine.callEgretInterface(TAG, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Object invokeMethod(Context context, String methodName, Bundle data) {
        return null;
    }

}
