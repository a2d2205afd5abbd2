/*
 * Reads loosely typed option values as booleans; any other type, and null, gives false.
 */
package org.egret.android.util;

public class ConvertUtil {

    /**
     * False for null; a Boolean as it is; the strings "true" and "1" true; a number true when not
     * zero.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 is true while 0 and 0.0 are false.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return "true".equals(value) || "1".equals(value);
        }
        return false;
    }
}
