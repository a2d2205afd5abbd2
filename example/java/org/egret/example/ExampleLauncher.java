/*
 * Runs a Robolectric test from a plain main method. The nested Run class builds ExampleActivity,
 * drives it through its lifecycle and prints the window's view tree at each step. The process exit
 * code is 0 when the test passed and 1 when it failed.
 */
package org.egret.example;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host under Robolectric, the Android host here, and prints the screen's view
 * tree as the activity starts, pauses, resumes and stops.
 */
public class ExampleLauncher {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        // Only the stack traces of failures are printed; a passing run prints just the view trees.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void run() {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            print("started", controller);
            print("paused", controller.pause());
            print("resumed", controller.resume());
            // The activity is paused again before stop, since a resumed activity has to pass
            // through paused before it can be stopped.
            print("stopped", controller.pause().stop());
        }

        private static void print(String state, ActivityController<ExampleActivity> controller) {
            System.out.println("== " + state);
            print(controller.get().getWindow().getDecorView(), "  ");
        }

        private static void print(View view, String indent) {
            // Each level of nesting adds two spaces, so the decor view prints at two spaces and
            // its children at four.
            System.out.println(indent + view.getClass().getName()
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
