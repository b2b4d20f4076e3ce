package com.quatetec.epg.log;

import android.content.Context;

import com.quatetec.epg.util.AppUtil;
import com.quatetec.epg.util.ReflectUtil;

public class ProxyLogger implements Logger {

    private Class<?> proxyClass;

    /**
     * Loads the class only while proxyClass is still null. Any failure, a null context included,
     * is swallowed and leaves proxyClass null.
     */
    public void init(Context context) {
        if (proxyClass == null) {
            try {
                String className = "Y29tLnN0YXJyeS5iYXNlLmxvZy5Ib3N0TG9nUHJveHk=";
                className = AppUtil.decodeBase64(className);
                proxyClass = context.getClassLoader().loadClass(className);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void log(LogLevel level, String tag, String log, Throwable throwable) {
        // Only tag and message are forwarded; level and throwable are dropped. The target must be
        // a static log(String, String). Without a host class there is nothing to forward to, and
        // invoke would log that through this logger again.
        if (proxyClass == null) {
            return;
        }
        try {
            ReflectUtil.invoke(null, proxyClass, "log", new Object[]{tag, log});
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean isTerminal() {
        // Never ends the dispatch chain.
        return false;
    }

}
