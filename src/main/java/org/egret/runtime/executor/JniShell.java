/*
 * Forwards the app's resume notice to NativeBridge.onNativeResumed through one static call.
 */
package org.egret.runtime.executor;

import org.egret.egretframeworknative.NativeBridge;

public class JniShell {

    /**
     * 再次唤起后执行
     * */
    public static void setNativeResumed() {
        NativeBridge.onNativeResumed();
    }

}
