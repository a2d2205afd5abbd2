/*
 * Posted through EgretCore.post by SplashController.notifyDownloadFailed to tell native code that
 * the game zip update failed.
 */
package org.egret.android.gameloader;

class NativeFailedRunnable implements Runnable {

    final SplashController splash;


    NativeFailedRunnable(SplashController splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        JniShell.nativeOnDownloadGameZipFailed();
    }


}
