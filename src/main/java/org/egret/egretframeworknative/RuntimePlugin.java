/*
 * EgretRuntime calls onCreate once in init, onPause and onResume with the activity, and onDestory
 * in destroy.
 */
package org.egret.egretframeworknative;

import android.content.Context;

/**
 * A runtime plugin: EgretRuntime creates it and forwards the lifecycle.
 */
public interface RuntimePlugin {

    void onCreate(Context context);

    void onResume();

    void onPause();

    void onDestory();
}
