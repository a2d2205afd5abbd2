/*
 * Process-wide singleton map of named engine options, read and written mostly as strings. The
 * constructor seeds only egret.runtime.egretRoot, while init replaces every entry with the four
 * debug defaults and so drops that root entry.
 */
package org.egret.egretframeworknative.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.egret.egretframeworknative.EgretLog;

public class GameOptions {

	public static final String DEBUG_MAX_GPU_MEMORY = "debug.max_gpu_memory";
	public static final String DEBUG_MAX_VM_MEMORY = "debug.max_vm_memory";
	public static final String DEBUG_NO_CACHE = "debug.no_cache";
	public static final String DEBUG_VM_SHOW_LOG = "debug.vm_show_log";
	private static final String TAG = GameOptions.class.getSimpleName();
	private static GameOptions instance = new GameOptions();
	/**
	 * getOptions returns this same map, so changes made by a caller are seen by every other
	 * reader.
	 */
	private HashMap options;

	private GameOptions() {
		this.options = new HashMap();
		this.options.put("egret.runtime.egretRoot", "egret");
	}

	public static GameOptions getInstance() {
		return instance;
	}

	public void clearOption() {
		if (this.options != null)
			this.options.clear();
	}

	public void dumpAllInfo() {
		Set<Map.Entry<String, Object>> optionsEntry = this.options.entrySet();
		for (Map.Entry<String, Object> entry : optionsEntry) {
			EgretLog.debug(TAG, entry.getKey() + ": " + entry.getValue());
		}
	}

	/**
	 * True only when the stored value's string form is exactly "1"; init's default "0" and a
	 * missing key both give false.
	 */
	public boolean getDebugNoCache() {
		return "1".equals(getStringOption(DEBUG_NO_CACHE));
	}

	/**
	 * Both an absent key and a key mapped to null give null.
	 */
	public Object getOption(String key) {
		Object option = null;
		if (this.options.containsKey(key)) {
			option = this.options.get(key);
		}
		return option;
	}

	public HashMap getOptions() {
		return this.options;
	}

	/**
	 * Uses toString, so a non-string value such as Integer 1 comes back as "1".
	 */
	public String getStringOption(String key) {
		Object option = getOption(key);
		EgretLog.debug(TAG, "getStringOption: " + key + ",value:" + option);
		return option != null ? option.toString() : null;
	}

	public void init() {
		this.options.clear();
		this.options.put(DEBUG_NO_CACHE, "0");
		this.options.put(DEBUG_VM_SHOW_LOG, "1");
		this.options.put(DEBUG_MAX_VM_MEMORY, "0");
		this.options.put(DEBUG_MAX_GPU_MEMORY, "0");
	}

	public void setOption(String key, Object value) {
		this.options.put(key, value);
		
	}

	public void setStringOption(String key, String value) {
		EgretLog.debug(TAG, "setStringOption: " + key + "," + value);
		setOption(key, value);
	}

}
