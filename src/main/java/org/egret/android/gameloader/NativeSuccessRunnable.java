/*
 * Posted through EgretCore.post by SplashController.notifyDownloadSucceeded to tell native code
 * that the game zip update succeeded.
 */
package org.egret.android.gameloader;

class NativeSuccessRunnable implements Runnable {

    final SplashController splash;


    NativeSuccessRunnable(SplashController splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        JniShell.nativeOnDownloadGameZipSuccess();
    }


}
