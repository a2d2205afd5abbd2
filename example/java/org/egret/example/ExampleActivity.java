/*
 * Hosts an Egret game in an Android activity. onCreate builds one EgretGameEngineBase and hands it
 * an options map, a loading view and listeners. It then calls game_engine_init with the activity,
 * and only after that takes the engine's view as the screen's content. Pause, resume and stop
 * reach the same engine after the activity's own handling, and the engine's exit callback ends the
 * activity.
 */
package org.egret.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;

/**
 * A game app's part: creates the engine, sets its options, loading view and listeners, shows the
 * game view and forwards the lifecycle.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "ExampleActivity";

    private EgretGameEngineBase engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EgretGameEngineBase();
        HashMap<String, Object> options = new HashMap<String, Object>();
        // Game files go under the app's private files folder, in the egret subfolder;
        // EgretRuntime.deleteCache reads this same key to find the folder it deletes.
        options.put("egret.runtime.egretRoot", new File(getFilesDir(), "egret").getAbsolutePath());
        options.put("egret.runtime.loadingdelay", 500);
        engine.game_engine_set_options(options);
        engine.game_engine_set_loading_view(new LoadingView(this));
        engine.game_engine_set_engine_listener(new GameListener());
        // Error callbacks get their own GameListener; both instances belong to this activity, so
        // either one can finish it or log under TAG.
        engine.game_engine_set_error_listener(new GameListener());
        engine.game_engine_init(this);
        setContentView(engine.game_engine_get_view());
    }

    @Override
    protected void onPause() {
        super.onPause();
        engine.game_engine_onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.game_engine_onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        engine.game_engine_onStop();
    }

    /**
     * Shown while the game code downloads.
     */
    public static class LoadingView extends TextView {

        public LoadingView(Context context) {
            super(context);
            setText("Loading");
        }

        public void onGameZipUpdateProgress(float percent) {
            // The fraction is dropped, not rounded: 42.7 shows as "Loading 42%".
            setText("Loading " + (int) percent + "%");
        }

        public void onGameZipUpdateError() {
            setText("The game could not be downloaded");
        }

        public void onGameZipUpdateSuccess() {
            setText("Starting the game");
        }
    }

    public class GameListener {

        public void onEngineExit() {
            // Ends this activity once the engine reports that it has exited.
            finish();
        }

        public void onGameCrash(String errorFile) {
            Log.e(TAG, "game crashed: " + errorFile);
        }

        public void onJsError(String name, int line, String stack) {
            Log.e(TAG, name + ":" + line + " " + stack);
        }

        public void onRuntimeError(String name, int error, String info) {
            Log.e(TAG, name + " " + error + " " + info);
        }
    }
}
