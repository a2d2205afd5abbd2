/*
 * Four log levels behind one static switch; while it is off, messages are dropped, not kept for
 * later, whatever their level.
 */
package org.egret.egretframeworknative;

import android.util.Log;

/**
 * The runtime's logger: writes to android.util.Log while enabled (game_engine_init sets it,
 * game_engine_onStop clears it).
 */
public class EgretLog {

    public static boolean enabled = false;

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
