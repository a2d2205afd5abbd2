/*
 * Builds a Robolectric activity, gives an engine its options and a loading view that records its
 * calls, initialises the engine and shows its view. It also captures console lines so tests can
 * wait on what gets printed. The static block replaces System.out once per class load and splits
 * the printed bytes into lines in out. Each Host constructor clears out, so a test sees only the
 * lines printed since its own host was made. await drives the main looper while it polls, so UI
 * posts run during the wait.
 */
package org.egret;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.robolectric.Robolectric;

/**
 * A host app as a game app sets one up: an activity showing the engine's view, with a loading
 * view that records its calls. The native stand-in's lines on System.out are kept in {@link #out}.
 */
public class Host {

    public static final List<String> out = Collections.synchronizedList(new ArrayList<String>());

    static {
        // The original stream is kept so printed text still reaches the console.
        final PrintStream console = System.out;
        // Autoflush is on, and every byte is also copied to the original console.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            // The method is synchronized because several threads print through it, and the
            // StringBuilder is shared by all of them.
            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    // A line is added only when its newline arrives, so text printed without a
                    // trailing newline never appears in out.
                    out.add(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }, true));
    }

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final EgretGameEngineBase engine = new EgretGameEngineBase();
    /** The loading view's calls: "progress P", "error", "success". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final View loadingView = new LoadingView(activity, calls);
    public final View view;

    public Host(Map<String, Object> options) {
        out.clear();
        // The engine gets its own HashMap copy, so callers can pass immutable maps such as
        // emptyMap or singletonMap.
        engine.game_engine_set_options(new java.util.HashMap<String, Object>(options));
        engine.game_engine_set_loading_view(loadingView);
        engine.game_engine_init(activity);
        // The view is fetched only after init.
        view = engine.game_engine_get_view();
        activity.setContentView(view);
    }

    /** Waits, running the main looper's posts, until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The wait allows ten seconds. On timeout, fail throws an AssertionError that names what
        // was awaited.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // idle runs every task due on the main looper, so work that other threads post to the
            // UI thread happens within the wait.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after idling, so it is checked at least once. Any
            // exception from call propagates to the test.
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the native stand-in to print the line. */
    public static void awaitLine(final String line) throws Exception {
        // Every printed line being waited for carries this fixed prefix, so the match is on the
        // whole line.
        await(line, () -> out.contains("[libegret stand-in] " + line));
    }

    /** Not public, as a host may declare it: the engine reaches it by reflection. */
    static class LoadingView extends View {
        private final List<String> calls;

        LoadingView(Context context, List<String> calls) {
            super(context);
            this.calls = calls;
        }

        public void onGameZipUpdateProgress(float percent) {
            calls.add("progress " + percent);
        }

        public void onGameZipUpdateError() {
            calls.add("error");
        }

        public void onGameZipUpdateSuccess() {
            calls.add("success");
        }
    }
}
