/*
 * A process-wide singleton between host and game. The host registers callbacks by name and calls
 * enable. The engine calls the static onGameMessage, which looks up the callback and runs it by
 * reflection. release drops the singleton, and the next getInstance then makes a fresh one that is
 * disabled and has no callbacks.
 */
package org.egret.bridge.externalinterface;

import java.util.HashMap;

import org.egret.android.util.ReflectUtil;

/**
 * The message bridge between the host app and the game: one callback a message name for the
 * game's messages, and call() for the host's.
 */
public class ExternalInterface {

    private static volatile ExternalInterface instance;

    private final HashMap<String, Object> callbacks = new HashMap<String, Object>();

    /**
     * volatile, so an enable on one thread is seen by the engine's thread when it reads the flag
     * in onGameMessage.
     */
    private volatile boolean enabled = false;

    public static synchronized ExternalInterface getInstance() {
        if (instance == null) {
            instance = new ExternalInterface();
        }
        return instance;
    }

    /**
     * Replaces the callback kept for that name. The callback is called by reflection through its
     * public callBack(String).
     */
    public synchronized void addCallBack(String name, Object callback) {
        callbacks.put(name, callback);
    }

    /**
     * Lets the game's messages through. Before it they are dropped.
     */
    public void enable() {
        enabled = true;
    }

    /**
     * Hands a message to the game.
     */
    public void call(String name, String content) {
        nativeCall(name, content);
    }

    public static synchronized void release() {
        instance = null;
    }

    /**
     * Called by the engine with a message from the game: runs that name's callback.
     */
    public static void onGameMessage(String name, String content) {
        // instance is read once, so a release on another thread cannot null it between the check
        // and the use.
        ExternalInterface current = instance;
        if (current != null && current.enabled) {
            Object callback;
            synchronized (current) {
                callback = current.callbacks.get(name);
            }
            // Runs outside the lock; a name with no callback gives null here, which invokeMethod
            // ignores.
            ReflectUtil.invokeMethod(callback, "callBack", new Class[]{String.class}, new Object[]{content});
        }
    }

    private static native void nativeCall(String name, String content);
}
