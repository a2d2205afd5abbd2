package org.egret.runtime.nest;

/**
 * Stand-in for the platform's payment service, which is not rebuilt here: it has no actions, so
 * every action is answered as not supported.
 */
public class NestPayImpl {
}
