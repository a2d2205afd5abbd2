/*
 * Posted to the UI thread by SplashController.setProgress. It calls onGameZipUpdateProgress(float)
 * on the loading view by reflection, so the view needs only a method with that name and signature.
 * The value is a 0–100 percentage computed by SplashController.
 */
package org.egret.android.gameloader;

import org.egret.android.util.ReflectUtil;

class ProgressRunnable implements Runnable {

    final SplashController splash;
    final float progress;


    ProgressRunnable(SplashController splash, float progress) {
        this.splash = splash;
        this.progress = progress;
    }

    @Override
    public void run() {
        Class[] paramTypes = new Class[]{float.class};
        Object[] params = new Object[]{progress};
        ReflectUtil.invokeMethod(splash.loadingView, "onGameZipUpdateProgress", paramTypes, params);
    }


}
