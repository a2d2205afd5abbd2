/*
 * Posted to the UI thread by SplashController.onSuccess. The native side is always told that the
 * download succeeded, whatever customLoading is.
 */
package org.egret.android.gameloader;

class DownloadSuccessRunnable implements Runnable {

    final SplashController splash;


    DownloadSuccessRunnable(SplashController splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        //默认更新完代码就移除掉界面，如果支持自定义界面就保持显示，要调用removeLoadingView（）方法
        if (!splash.customLoading)
            splash.notifyUpdateSuccess();
        splash.notifyDownloadSucceeded();
    }


}
