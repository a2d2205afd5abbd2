/*
 * Posted to the UI thread by SplashController.onError. It tells the loading view and native code
 * that the update failed, then removes the loading view.
 */
package org.egret.android.gameloader;

class DownloadErrorRunnable implements Runnable {

    final SplashController splash;


    DownloadErrorRunnable(SplashController splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        // 停止loading
        splash.notifyUpdateError();
        splash.notifyDownloadFailed();
        splash.removeLoadingView();
    }


}
