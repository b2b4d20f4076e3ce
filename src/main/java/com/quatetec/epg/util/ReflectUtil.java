/*
 * Calls a method by reflection: it looks up a public method by name and by parameter types derived
 * from the arguments, then invokes it with a null receiver. Boxed primitives map to primitive
 * types, and Context, Map and List instances map to those types. The target's parameters must be
 * declared exactly that way. Any other argument uses its runtime class and must not be null.
 */
package com.quatetec.epg.util;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class ReflectUtil {

    public static Object invoke(Object obj, Class clazz, String methodName, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null class or an empty name is logged through EpgLogger and returns null instead of
        // throwing.
        if (clazz == null) {
            EpgLogger.info("ReflectUtil", "Class parameter cannot be empty.");
            return null;
        }
        if (TextUtils.isEmpty(methodName)) {
            EpgLogger.info("ReflectUtil", "Method name cannot be empty.");
            return null;
        }
        // args must not be null; an empty array looks up a no-argument method.
        Class[] methodArgs = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Context) {
                methodArgs[i] = Context.class;
            } else if (arg instanceof Boolean) {
                methodArgs[i] = Boolean.TYPE;
            } else if (arg instanceof Byte) {
                methodArgs[i] = Byte.TYPE;
            } else if (arg instanceof Short) {
                methodArgs[i] = Short.TYPE;
            } else if (arg instanceof Integer) {
                methodArgs[i] = Integer.TYPE;
            } else if (arg instanceof Long) {
                methodArgs[i] = Long.TYPE;
            } else if (arg instanceof Float) {
                methodArgs[i] = Float.TYPE;
            } else if (arg instanceof Double) {
                methodArgs[i] = Double.TYPE;
            } else if (arg instanceof Character) {
                methodArgs[i] = Character.TYPE;
            } else if (arg instanceof Map) {
                methodArgs[i] = Map.class;
            } else if (arg instanceof List) {
                methodArgs[i] = List.class;
            } else {
                // The exact runtime class must match; e.g. an ArrayList maps to List, but a
                // HashSet will not match a Set parameter.
                methodArgs[i] = arg.getClass();
            }
        }
        // always invoked as a static method
        Method method = clazz.getMethod(methodName, methodArgs);
        // obj is ignored; for an instance method, invoke with a null receiver throws
        // NullPointerException.
        return method.invoke(null, args);
    }
}
