/*
 * Posted to the UI thread by SplashController.removeLoadingView. It detaches the loading view from
 * the container and does nothing while either is null.
 */
package org.egret.android.gameloader;

class RemoveLoadingViewRunnable implements Runnable {

    final SplashController splash;


    RemoveLoadingViewRunnable(SplashController splash) {
        this.splash = splash;

    }

    @Override
    public void run() {
        if (splash.container != null && splash.loadingView != null) {
            splash.container.removeView(splash.loadingView);
        }
    }


}
