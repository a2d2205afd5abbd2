/*
 * Reflection helpers behind the engine's name-based callbacks; failures become null or false
 * rather than exceptions.
 */
package org.egret.android.util;

import java.lang.reflect.Method;

/**
 * Finds and calls public methods by name, those of classes that are not public included (an
 * anonymous callback, a listener declared as an inner class).
 */
public class ReflectUtil {

    private static Method findMethod(Object obj, String name, Class[] paramTypes) {
        if (obj == null) {
            return null;
        }
        try {
            // getMethod sees public methods, inherited ones too, and the parameter types must
            // match exactly; a method taking a String is not found with Object.class.
            return obj.getClass().getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static boolean hasMethod(Object obj, String name, Class[] paramTypes) {
        return findMethod(obj, name, paramTypes) != null;
    }

    /**
     * Does nothing, and returns null, for a null object or a missing method.
     */
    public static Object invokeMethod(Object obj, String name, Class[] paramTypes, Object[] args) {
        Method method = findMethod(obj, name, paramTypes);
        if (method == null) {
            return null;
        }
        try {
            // A public method of a non-public class still fails the access check, so the check is
            // turned off first.
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
            // A void method also returns null, so null does not tell failure from success.
            return null;
        }
    }
}
