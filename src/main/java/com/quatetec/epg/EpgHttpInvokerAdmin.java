/*
 * Bridges to a request class the host app may provide, reached only by reflection. init resolves
 * that class through the app context's class loader and asks its static hasClass method whether it
 * is usable. The get methods then call its static commonRequestGet(url, "GET") and accept only a
 * byte[] result. Every failure is swallowed: a missing class or method, a thrown exception or a
 * wrong return type leaves hasClass false or the result null. Callers such as ProtoEpgSpider check
 * hasClass and fall back to their own request.
 */
package com.quatetec.epg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quatetec.epg.util.EpgCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class EpgHttpInvokerAdmin {

    //本地静态调用
    public static byte[] getChannelBytes(String reqUrl) {
        try {
            // The null instance means commonRequestGet must be static. Both arguments are Strings,
            // so the target must declare (String, String).
            Object o = invoke(null, targetClass, "commonRequestGet", new Object[]{reqUrl, "GET"});
            if (o instanceof byte[]) {
                return (byte[]) o;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    public static byte[] getEpgBytes(String reqUrl) {
        try {
            Object o = invoke(null, targetClass, "commonRequestGet", new Object[]{reqUrl, "GET"});
            if (o instanceof byte[]) {
                return (byte[]) o;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Set only when the reflected hasClass returns a Boolean, so it stays false if the class could
     * not be loaded.
     */
    public static boolean hasClass;
    private static Class<?> targetClass;

    public static void init() {
        // The class is resolved at most once, and later init calls only re-query hasClass.
        if (targetClass == null) {
            //通过反射加载宿主提供的请求入口类
            try {
                ClassLoader classLoader = EpgCache.getAppContext().getClassLoader();
                // The class name is kept Base64-encoded and turned into a String with the platform
                // default charset.
                byte[] bytes = Base64.decode("Y29tLnN0YXJyeS5iYXNlLnV0aWwuQ29tbW9uSHR0cFJlcXVlc3RFbnRyYW5jZQ==", Base64.DEFAULT);
                targetClass = classLoader.loadClass(new String(bytes));
            } catch (Throwable ignore) {
            }
        }
        try {
            // With targetClass still null, invoke returns null, and hasClass keeps its previous
            // value.
            Object o = invoke(null, targetClass, "hasClass", new Object[]{});
            if (o instanceof Boolean) {
                hasClass = (Boolean) o;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Looks up a public method by name and parameter types taken from the arguments' runtime
     * classes, then calls it. The target's declared types must match exactly what this mapping
     * produces, and every argument must be non-null because its class is read.
     */
    public static Object invoke(Object moduleInstance, Class targetClass, String method, Object[] parameters) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (targetClass == null || TextUtils.isEmpty(method)) {
            return null;
        }
        // A null parameters array leaves parTypes null, which getMethod treats as a no-argument
        // lookup.
        Class[] parTypes = null;
        if (parameters != null) {
            parTypes = new Class[parameters.length];
            for (int p = 0; p < parameters.length; p++) {
                // Context is tested first so any Context subclass is looked up as Context.
                if (parameters[p] instanceof Context) {
                    parTypes[p] = Context.class;
                } else if (parameters[p] instanceof Boolean) {
                    // Boxed values map to their primitive types, so an Integer argument finds a
                    // method declared with int, not Integer.
                    parTypes[p] = boolean.class;
                } else if (parameters[p] instanceof Byte) {
                    parTypes[p] = byte.class;
                } else if (parameters[p] instanceof Short) {
                    parTypes[p] = short.class;
                } else if (parameters[p] instanceof Integer) {
                    parTypes[p] = int.class;
                } else if (parameters[p] instanceof Long) {
                    parTypes[p] = long.class;
                } else if (parameters[p] instanceof Float) {
                    parTypes[p] = float.class;
                } else if (parameters[p] instanceof Double) {
                    parTypes[p] = double.class;
                } else if (parameters[p] instanceof Character) {
                    parTypes[p] = char.class;
                } else if (parameters[p] instanceof Map) {
                    parTypes[p] = Map.class;
                } else if (parameters[p] instanceof List) {
                    parTypes[p] = List.class;
                } else {
                    // Any other argument uses its exact runtime class, for example String.class,
                    // so a target parameter declared as Object or an interface would not be found.
                    parTypes[p] = parameters[p].getClass();
                }
            }
        }
        Method md = targetClass.getMethod(method, parTypes);
        return md.invoke(moduleInstance, parameters);
    }
}
