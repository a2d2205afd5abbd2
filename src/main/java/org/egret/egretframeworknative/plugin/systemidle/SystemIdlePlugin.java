/*
 * Keeps the screen on at full brightness while the host is in the foreground. onCreate creates a
 * SCREEN_BRIGHT_WAKE_LOCK only if WAKE_LOCK is granted. Otherwise it logs a warning and the field
 * stays null, which makes onResume, onPause and onDestory no-ops. The lock is acquired on resume
 * with no timeout and released on pause or destroy.
 */
package org.egret.egretframeworknative.plugin.systemidle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import org.egret.egretframeworknative.RuntimePlugin;

public class SystemIdlePlugin implements RuntimePlugin
{
    private PowerManager.WakeLock mWakeLock;

    private PowerManager pManager;

    public SystemIdlePlugin()
    {
    }

    @Override
    public void onCreate(Context context){
        boolean permission = context.getPackageManager().checkPermission("android.permission.WAKE_LOCK",
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (permission) {
            pManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
        } else {
            Log.w("SystemIdlePlugin", "未提供权限");

        }
    }

    @Override
    public void onResume()
    {
        if(mWakeLock != null)
        {
            mWakeLock.acquire();
        }
    }

    @Override
    public void onPause()
    {
        // The isHeld check keeps release from running on a lock that is not held, which Android
        // rejects with an exception, for example when a pause comes without a prior resume.
        if(mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }

    @Override
    public void onDestory()
    {
        if(mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }


    public Object invokeMethod(Context context, String methodName, Bundle data) {
        return null;
    }
}
