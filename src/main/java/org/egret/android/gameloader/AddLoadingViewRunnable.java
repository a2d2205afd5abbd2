/*
 * Runs on the container's UI thread after SplashController.addLoadingView posts it, and puts the
 * loading view on top of the container.
 */
package org.egret.android.gameloader;

class AddLoadingViewRunnable implements Runnable {

    final SplashController splash;


    AddLoadingViewRunnable(SplashController splash) {
        this.splash = splash;

    }

    @Override
    public void run() {
        if (splash.container != null && splash.loadingView != null) {
            // Using getChildCount() as the index places the view after every existing child, so it
            // draws over them.
            splash.container.addView(splash.loadingView, splash.container.getChildCount());
        }
    }


}
