/*
 * Shows a web page in a focusable popup covering the middle 90% of the screen. The constructor
 * wires a WebViewClientImpl, enables DOM storage and exposes this view to page scripts as
 * "egret_webview_context". It builds the frame layout before the popup, because the popup needs
 * the layout and its size. Pages call showDialog and closeDialog, which hop to the main thread to
 * show or dismiss the popup. Dismissal reloads the starting URL if the page has navigated
 * elsewhere.
 */
package org.egret.egretframeworknative.plugin.webview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.egret.egretframeworknative.EgretLog;

public class EgretWebView extends WebView {
    protected static final String LOGTAG = EgretWebView.class.getName();
    private int height;
    private int offsetX;
    private int offsetY;
    boolean layoutChangedOnce = false;
    private FrameLayout layout;
    private int width;
    private Handler mainThreadHandler;

    /**
     * 在WebView关闭时自动回退至原页面。
     */
    private String url;

    public EgretWebView(Context context) {
        super(context);
        // Page scripts call JavascriptInterface methods on a background thread, so all view work
        // is posted to a handler on the main looper.
        mainThreadHandler = new Handler(context.getMainLooper());
        setWebViewClient(new WebViewClientImpl(context));
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(this, "egret_webview_context");
        setLayout(context);
        setPopupWindow();
    }

    final void onDialogClose() {
        String currentUrl = getUrl();
        Log.d("EgretWebView", currentUrl +":"+this.url);
        // Reloading only when the URL differs keeps the current page state when the user has not
        // navigated away.
        if (!currentUrl.equals(this.url)) {
            this.loadUrl(this.url);
        }
    }

    private void setLayout(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The popup is 90% of each dimension and offset by 5%, which centres it: a 1080x1920
        // screen gives 972x1728 at (54, 96), leaving 54 px on each side horizontally.
        width = screenWidth*9/10;
        height = screenHeight*9/10;
        offsetX = screenWidth/20;
        offsetY = screenHeight/20;

        layout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,height);
        layout.setLayoutParams(layoutParams);
        // The web view fills the frame, and the frame is sized to match the popup.
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(webParams);
        layout.addView(this);

    }

    private void setPopupWindow(){
        popup = new PopupWindow(layout, width, height,true);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // With outside touches enabled and a background drawable set, a tap outside the popup
        // dismisses it, which then runs onDialogClose.
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());

        popup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch go on to the popup's own handling.
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                onDialogClose();
            }
        });
    }

    final void show() {
        EgretLog.debug(LOGTAG, "webview show");
        if (null != popup) {
            // With NO_GRAVITY, offsetX and offsetY place the popup's top-left corner directly.
            popup.showAtLocation(layout, Gravity.NO_GRAVITY,offsetX,offsetY);
        }
    }

    public void close() {
        EgretLog.debug(LOGTAG, "dismiss webview");
        if (null != popup) {
            popup.dismiss();
        }
    }

    PopupWindow popup;

    /**
     * 隐藏WebView。
     */
    @JavascriptInterface
    public void closeDialog() {
        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * 显示WebView。
     */
    @JavascriptInterface
    public void showDialog() {
        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {

                show();
            }
        });
    }

    /**
     * Remembers the URL as the page onDialogClose returns to, then starts loading it. The popup
     * stays hidden until showDialog or show is called.
     */
    public void initWithUrl(String url) {

        this.url = url;
        Log.d("EgretWebView", "initWithUrl:" + url);
        this.loadUrl(url);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Passes true whatever the real focus state is, so the base view always handles the change
        // as if it gained focus.
        super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Only the first layout pass reaches the base class; later passes are ignored, and the
        // first geometry is kept.
        if (!layoutChangedOnce) {
            super.onLayout(changed, left, top, right, bottom);
            layoutChangedOnce = true;
        }
    }
}
