/*
 * One unit of background work; execute returns nothing, so results must leave through the
 * implementation itself.
 */
package org.egret.runtime.executor;

/**
 * Background work that a TaskScheduler runs on one of its threads.
 */
public interface Task {

    void execute();
}
