/*
 * Behaves as a plain WebChromeClient; the constructor only accepts a Context.
 */
package org.egret.egretframeworknative.plugin.webview;

import android.content.Context;
import android.webkit.WebChromeClient;

public class WebChromeClientImpl extends WebChromeClient {

    public WebChromeClientImpl(Context context) {
    }
}
