/*
 * Process-wide singleton that fans each log call out to its registered loggers in insertion order.
 * init must run first, because before it the map is empty and log does nothing. init stores the
 * application context and registers a logcat logger and then a proxy logger. Both are keyed by
 * simple class name, so a repeated init replaces them instead of adding duplicates. log stops at
 * the first terminal logger and swallows anything a logger throws.
 */
package com.quatetec.epg.log;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogManager {

    private Context appContext;
    private final Map<String, Logger> loggers = new LinkedHashMap<>();

    public void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context; a null argument
            // leaves the earlier value, possibly null.
            appContext = app == null ? context : app;
        }
        loggers.put(LogcatLogger.class.getSimpleName(), new LogcatLogger());
        ProxyLogger proxyLogger = new ProxyLogger();
        proxyLogger.init(appContext);
        loggers.put(ProxyLogger.class.getSimpleName(), proxyLogger);
    }

    private LogManager() {

    }

    public void log(LogLevel level, String tag, String log, Throwable throwable) {
        if (!loggers.isEmpty()) {
            for (Logger logger : loggers.values()) {
                if (!logger.isTerminal()) {
                    try {
                        logger.log(level, tag, log, throwable);
                    } catch (Throwable ignored) {
                    }
                } else {
                    // A terminal logger and every logger after it are skipped; neither logger
                    // registered by init is terminal.
                    break;
                }
            }
        }
    }

    public static LogManager getInstance() {
        return Holder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily without explicit locking.
     */
    private static class Holder {
        private static final LogManager instance = new LogManager();
    }

}
