/*
 * Dispatches JSON messages from the game script to native module objects. callBack parses a
 * message naming a module and an action, builds a NestAction or a NestProxy depending on the
 * egret.runtime.nest option, and runs it. Both paths share one name-keyed map of module objects:
 * registerPlugin fills it, and a missing entry whose name matches a built-in module is created on
 * first use and cached. The engine stored by init is handed to every action, which uses it to
 * reply to the script.
 */
package org.egret.runtime.nest;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

import org.egret.egretframeworknative.EgretLog;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.json.JSONException;
import org.json.JSONObject;

public class Nest {

    /**
     * Keys of the incoming message JSON.
     */
    private static final String JS_KEY_MODULE = "module";
    private static final String JS_KEY_ACTION = "action";
    private static final String JS_KEY_DATA = "data";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Nest _instance;
    private static final String TAG = Nest.class.getSimpleName();
    private EgretGameEngineBase gameEngine;
    /**
     * Module name to handler object. Entries added through registerPlugin take priority, because
     * built-ins are created only when the lookup misses.
     */
    private HashMap modules = new HashMap();

    /**
     * Message module strings must match these constant names exactly, case included, for valueOf
     * to pick a built-in.
     */
    private enum NEST_MODULE {user, iap, app, share, social}

    private Nest() {
    }

    /**
     * Turns a message such as {"module":"iap","action":"pay","param":{...}} into a NestAction. It
     * returns null when the text is not JSON, lacks an action or module, or names an unknown
     * module.
     */
    private NestAction createAction(String data) {

        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String action_name = null;
        try {
            // A missing action is logged and the method falls through to return null.
            action_name = jsonData.getString(JS_KEY_ACTION);
        } catch (JSONException e) {
            Log.e(TAG, "error action");
            action_name = null;
        }
        if (action_name != null) {
            String module = null;
            try {
                module = jsonData.getString(JS_KEY_MODULE);
            } catch (JSONException e) {
                e.printStackTrace();
                module = null;
            }
            if (module != null) {
                JSONObject key_params = null;
                try {
                    key_params = jsonData.getJSONObject("param");
                } catch (JSONException extra) {
                    //有的Action没有参数直接忽略
                }

                // A registered or earlier-created handler is used as is. For example, the first
                // iap message creates a NestPayImpl through registerPlugin, and later iap messages
                // reuse that same object from the map.
                Object moduleObject = modules.get(module);
                if (moduleObject == null) {
                    // A module name that matches no enum constant, such as "IAP" instead of "iap",
                    // is logged and the message dropped.
                    NEST_MODULE type;
                    try {
                        type = NEST_MODULE.valueOf(module);
                    } catch (IllegalArgumentException e) {
                        EgretLog.error(TAG, "could not find nest module :" + module);
                        return null;
                    }
                    switch (type) {
                        case iap:
                            registerPlugin(module, new NestPayImpl());
                            moduleObject = modules.get(module);
                            break;
                        case user:
                            registerPlugin(module, new NestLoginImpl());
                            moduleObject = modules.get(module);
                            break;
                        case app:
                            registerPlugin(module, new NestAppImpl());
                            moduleObject = modules.get(module);
                            break;
                        case share:
                            registerPlugin(module, new NestShareImpl());
                            moduleObject = modules.get(module);
                            break;
                        case social:
                            registerPlugin(module, new NestSocialImpl());
                            moduleObject = modules.get(module);
                            break;

                        default:
                            EgretLog.error(TAG, "could not find nest module :" + module);
                    }
                }

                // key_params is null when the message carries no param object.
                return new NestAction(gameEngine, moduleObject, module, action_name, key_params);
            }
        }
        return null;

    }

    /**
     * Uses the same parsing and module resolution as createAction but wraps the result in a
     * NestProxy, so a change to one copy of this logic does not affect the other.
     */
    private NestProxy createProxy(String data) {

        JSONObject jsonData;
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String action_name = null;
        try {
            action_name = jsonData.getString(JS_KEY_ACTION);
        } catch (JSONException e) {
            Log.e(TAG, "error action");
            action_name = null;
        }
        if (action_name != null) {
            String module = null;
            try {
                module = jsonData.getString(JS_KEY_MODULE);
            } catch (JSONException e) {
                e.printStackTrace();
                module = null;
            }
            if (module != null) {
                JSONObject key_params = null;
                try {
                    key_params = jsonData.getJSONObject("param");
                } catch (JSONException extra) {
                    //有的Action没有参数直接忽略
                }

                Object moduleObject = modules.get(module);
                if (moduleObject == null) {
                    NEST_MODULE type;
                    try {
                        type = NEST_MODULE.valueOf(module);
                    } catch (IllegalArgumentException e) {
                        EgretLog.error(TAG, "could not find nest module :" + module);
                        return null;
                    }
                    switch (type) {
                        case iap:
                            registerPlugin(module, new NestPayImpl());
                            moduleObject = modules.get(module);
                            break;
                        case user:
                            registerPlugin(module, new NestLoginImpl());
                            moduleObject = modules.get(module);
                            break;
                        case app:
                            registerPlugin(module, new NestAppImpl());
                            moduleObject = modules.get(module);
                            break;
                        case share:
                            registerPlugin(module, new NestShareImpl());
                            moduleObject = modules.get(module);
                            break;
                        case social:
                            registerPlugin(module, new NestSocialImpl());
                            moduleObject = modules.get(module);
                            break;

                        default:
                            EgretLog.error(TAG, "could not find nest module :" + module);
                    }
                }

                return new NestProxy(gameEngine, moduleObject, module, action_name, key_params);
            }
        }
        return null;

    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static Nest getInstance() {
        if (_instance == null) {
            _instance = new Nest();
        }
        return _instance;
    }

    /**
     * Picks the action type per message. Only the exact option value custom yields a NestAction;
     * any other value, including an unset option, yields a NestProxy. A message that fails to
     * parse or resolve is dropped without any error reaching the caller.
     */
    public void callBack(String message) {
        String engineType = GameOptions.getInstance().getStringOption("egret.runtime.nest");
        if ("custom".equals(engineType)) {
            NestAction t = createAction(message);
            if (t != null) {
                t.execute();
            }
        } else {
            NestProxy t = createProxy(message);
            if (t != null) {
                t.execute();
            }
        }

    }

    /**
     * The Context argument is not stored; only the engine is kept.
     */
    public void init(EgretGameEngineBase gameEngine, Context mainActivity) {
        this.gameEngine = gameEngine;
    }

    /**
     * A second call with the same name replaces the earlier object, so later messages for that
     * module reach the new one.
     */
    public void registerPlugin(String module, Object plugin) {
        Log.d(TAG, "register plugin : " + module);
        modules.put(module, plugin);
    }

    /**
     * Falls back to an empty string when the key is missing.
     */
    public static String getStringFromJSON(JSONObject jObject, String key) {
        return getStringFromJSON(jObject, key, "");
    }

    /**
     * getString converts non-string values, so the number 5 comes back as "5". A missing key
     * prints the stack trace and returns defaultValue.
     */
    public static String getStringFromJSON(JSONObject jObject, String key, String defaultValue) {
        try {
            return jObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Null or empty input returns an empty string. Other text is form-encoded as UTF-8, so "a b&c"
     * becomes "a+b%26c", and any encoding failure is logged and also returns an empty string.
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            Log.d("GameEngine", "toURLEncoded error:" + text);
            return "";
        }

        try {
            String str = new String(text.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            Log.d("GameEngine", "toURLEncoded error:" + text, e);
        }

        return "";
    }
}
