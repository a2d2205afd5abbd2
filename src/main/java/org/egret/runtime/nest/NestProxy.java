/*
 * The default Nest action: it tries the module's own method through executeImplements and, when
 * that reports false, sends the game an error reply.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action of Nest's default mode: runs the module's method as NestAction does, and answers the
 * game that the action is not supported where the module has no such method.
 */
public class NestProxy extends NestAction {

    public NestProxy(EgretGameEngineBase gameEngine, Object module, String moduleName, String action, JSONObject key_params) {
        super(gameEngine, module, moduleName, action, key_params);
    }

    @Override
    public void execute() {
        if (executeImplements()) {
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            // For a module named pay and the action buy, the reply is {"errorMessage":"pay.buy is
            // not supported"}.
            reply.put("errorMessage", moduleName + "." + action + " is not supported");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToRuntime(reply);
    }
}
