/*
 * Runs on its own thread, started by SplashController.onReady. It waits delayMs milliseconds and
 * then posts removal of the loading view. An interrupted sleep is logged, and the view is still
 * removed.
 */
package org.egret.android.gameloader;

class LoadingDelayRunnable implements Runnable {

    final SplashController splash;
    final int delayMs;


    LoadingDelayRunnable(SplashController splash, int delayMs) {
        this.splash = splash;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //移除掉loading
        splash.removeLoadingView();
    }


}
