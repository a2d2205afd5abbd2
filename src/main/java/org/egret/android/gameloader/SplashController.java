/*
 * Drives a loading view inside a FrameLayout from GameLoader events, and acts as the loader's
 * listener between attach and detach. Loader events can come from executor tasks, so view changes
 * are posted to the container, and reflective calls deliver progress, success and error to the
 * view. Progress is a 0–100 percentage: download covers 0–80 and unzip covers 80–100. Both are
 * halved when customLoading is on, so that callBack can fill the range from 50 to 100. Outcomes
 * are also forwarded to native code through EgretCore.post.
 */
package org.egret.android.gameloader;

import android.view.View;
import android.widget.FrameLayout;

import org.egret.android.util.ConvertUtil;
import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.EgretCore;
import org.egret.egretframeworknative.EgretLog;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashController implements LoaderListener {


    private static String TAG = "SplashController";

    /**
     * Package-private so the posted runnables can read these fields when they run.
     */
    FrameLayout container;
    View loadingView;
    private EgretGameEngineBase engine;
    /**
     * Set in onStart from the customLoading option, so it stays false until the first download
     * starts; onReady and DownloadSuccessRunnable read it.
     */
    Boolean customLoading = false;

    public void setLoadingView(View view) {
        this.loadingView = view;
    }

    /**
     * Makes this the only listener of the "game_loader" service and replaces any previous one.
     * engine must be set here before onStart runs with customLoading on.
     */
    public void attach(FrameLayout container, EgretGameEngineBase engine) {
        this.container = container;
        this.engine = engine;
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        if (null != loader) loader.setListener(this);
    }

    /**
     * Handles JSON with current and total fields; it is registered with the engine as
     * "customLoadingFlag" in onStart. The value maps to 50–100: current 3 of total 4 gives (0.75/2
     * + 0.5) × 100 = 87.5, and current 0 gives 50. When current equals total, the view is removed
     * and told that the update succeeded.
     */
    public void callBack(String msg) {

        JSONObject obj = null;
        try {
            obj = new JSONObject(msg);
            float current = obj.getLong("current");
            float total = obj.getLong("total");
            setProgress((float) (current / total / 2 + 0.5) * 100);
            if (current == total) {
                // 自定义loading视图停止需要调用这个方法
                this.removeLoadingView();
                this.notifyUpdateSuccess();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeLoadingView() {
        if (null != container) {
            container.post(new RemoveLoadingViewRunnable(this));
        }
    }

    /**
     * A view that already has a parent is not posted, because Android rejects adding a child that
     * has a parent.
     */
    public void addLoadingView() {
        if (this.container == null || this.loadingView == null) {
            return;
        }

        if (this.loadingView.getParent() != null) {
            EgretLog.warning(TAG, "addLoadingView: the parent of loadingView is't null. ");
        } else {
            this.container.post(new AddLoadingViewRunnable(this));
        }
    }

    /**
     * Called directly rather than posted; here it runs from DownloadErrorRunnable on the UI
     * thread.
     */
    public void notifyUpdateError() {
        ReflectUtil.invokeMethod(this.loadingView, "onGameZipUpdateError", null, null);
    }

    public void notifyUpdateSuccess() {
        ReflectUtil.invokeMethod(this.loadingView, "onGameZipUpdateSuccess", null, null);
    }

    public void setProgress(float progress) {
        if (null != container) {
            container.post(new ProgressRunnable(this, progress));
        }
    }

    @Override
    public void onStart() {
        addLoadingView();
        // Read anew on each start. A config's customParams can set this option, because
        // ConfigDownloadCallback applies those params before download reaches notifyStart.
        customLoading = ConvertUtil.toBoolean(GameOptions.getInstance().getOption("customLoading"));
        if (customLoading) {
            engine.addCallBack("customLoadingFlag", this);
        }
    }

    @Override
    public void onDownloadProgress(String url, int current, int total) {
        // Download fills 0–80: 512 of 1024 gives 40, or 20 with customLoading on.
        float progress = (float) (current * 80.0 / total);
        if (customLoading) { // 如果支持自定义加载界面，只更新50%
            progress = progress / 2;
        }
        EgretLog.info(TAG, "download progress " + current + "/" + total);
        setProgress(progress);
    }

    @Override
    public void onUnzipProgress(long current, long total) {
        EgretLog.info(TAG, "unzip: " + current + "/" + total);
        // Unzip fills 80–100: 5 of 10 gives 90, or 45 with customLoading on.
        float progress = (float) (80.0 + current * 20.0 / total);
        if (customLoading) {// 支持更新接口，就只更新50%
            progress = progress / 2;
        }
        setProgress(progress);
    }


    @Override
    public void onSuccess() {
        EgretLog.info(TAG, " ---onSuccess");
        if (null != container) {
            container.post(new DownloadSuccessRunnable(this));
        }

    }

    @Override
    public void onError(int error) {
        if (null != container) {
            container.post(new DownloadErrorRunnable(this));
        }
    }

    @Override
    public void onReady() {
        // With customLoading on, the view stays until callBack sees current equal to total.
        if (!customLoading) {
            Object loadingDelay = GameOptions.getInstance().getOption("egret.runtime.loadingdelay");
            // The option is parsed as a double and truncated, so "1500.7" gives 1500 ms; the
            // default is 16 ms.
            int minLoadingTime = loadingDelay == null ? 16 : (int) Double.parseDouble(loadingDelay.toString());
            Thread thread = new Thread(new LoadingDelayRunnable(this, minLoadingTime));
            thread.start();
        }
    }

    /**
     * Clears the loader's listener whichever listener is set, even one attached later by another
     * controller.
     */
    public void detach() {
        GameLoader loader = (GameLoader) EgretCore.getService("game_loader");
        if (null != loader) loader.setListener(null);
    }

    final void notifyDownloadFailed() {
        EgretCore.post(new NativeFailedRunnable(this));
    }

    final void notifyDownloadSucceeded() {
        EgretCore.post(new NativeSuccessRunnable(this));
    }


}
