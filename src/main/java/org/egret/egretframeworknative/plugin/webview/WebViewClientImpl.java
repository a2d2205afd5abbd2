/*
 * Behaves as a plain WebViewClient; the constructor only accepts a Context.
 */
package org.egret.egretframeworknative.plugin.webview;

import android.content.Context;
import android.webkit.WebViewClient;

public class WebViewClientImpl extends WebViewClient {

    public WebViewClientImpl(Context context) {
    }
}
