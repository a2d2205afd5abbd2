/*
 * Carries one parsed request and runs it by reflection: execute looks up a public method named
 * after the action on the module object and calls it with this instance. The handler reads its
 * input through getParams and answers through invokeCallback or sendToRuntime. These wrap the
 * reply with the action and module names and pass it to the engine's nest interface.
 * onHookComplete replaces the params and runs the same lookup again.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

public class NestAction {
	protected String moduleName;
	
	public String action;
	public JSONObject key_params;
    private EgretGameEngineBase gameEngine;
    private Object module;

    public NestAction(EgretGameEngineBase gameEngine, Object module, String moduleName, String action, JSONObject key_params){
        this.module = module;
		this.action = action;
		this.key_params = key_params;
        this.gameEngine = gameEngine;
		this.moduleName = moduleName;
	}
	
	/**
	 * Exceptions thrown inside the handler arrive as InvocationTargetException and are only
	 * printed, so executeImplements still returns true.
	 */
	private void invokeMethod(Method method){

        try {
            method.invoke(module, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

	public void execute() {
        executeImplements();
	}

    /**
     * Picks the first public method, inherited ones included, whose name equals action. It passes
     * this object as the only argument, so target methods must take one NestAction-compatible
     * parameter. Reflection exceptions are printed, not thrown. Returns false when no method matches.
     */
    protected final boolean executeImplements() {
        Method[] methods = this.module.getClass().getMethods();
        for(int i = 0; i < methods.length; i++){
            Method method = methods[i];
            if(method.getName().equals(action)){
                invokeMethod(method);
                return true;
            }
        }

        Log.e("Nest", "未找到指定的方法:" + this.moduleName + "." + this.action);
        return false;
    }

	public JSONObject getParams() {
		return key_params;
	}

    public void invokeCallback(JSONObject jsonObject) {
        this.sendToRuntime(jsonObject);
    }

	/**
	 * The lookup result is ignored here, so a missing method is only logged.
	 */
	public void onHookComplete(JSONObject params){
        this.key_params = params;
        executeImplements();
	}

	public void sendToRuntime(JSONObject params) {
        // An errorMessage field first shows a native error tip, and the reply is still sent to the
        // script afterwards.
        if(params != null && params.has("errorMessage")){
            try {
                EgretNativeUI.showErrorTips(params.getString("errorMessage"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // With action pay, module iap and params {"ok":1}, the envelope is
        // {"action":"pay","module":"iap","data":{"ok":1}}. Null params leave out the data key.
        JSONObject root = new JSONObject();

		try {
            root.put("action", this.action);
            root.put("module", this.moduleName);
            if(params != null){
                root.put("data", params);
            }
            String data = root.toString();

            gameEngine.callEgretInterface("nest", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

}
