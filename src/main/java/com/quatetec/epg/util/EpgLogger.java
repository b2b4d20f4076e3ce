/*
 * Static facade over LogManager that drops messages unless enabled. enabled starts true, but
 * before init LogManager has no loggers, so messages go nowhere. init registers the loggers and
 * then sets enabled to isDebug. debug always uses the tag "EpgLogger".
 */
package com.quatetec.epg.util;

import android.content.Context;

import com.quatetec.epg.log.LogLevel;
import com.quatetec.epg.log.LogManager;

public class EpgLogger {
    private static boolean enabled = true;

    public static void init(Context context, boolean isDebug) {
        LogManager.getInstance().init(context);
        enabled = isDebug;
    }

    public static void debug(String msg) {
        if (enabled) {
            LogManager.getInstance().log(LogLevel.DEBUG, "EpgLogger", msg, null);
        }
    }

    public static void info(String tag, String msg) {
        log(LogLevel.INFO, tag, msg, null);
    }

    private static void log(LogLevel level, String tag, String msg, Throwable throwable) {
        if (enabled) {
            LogManager.getInstance().log(level, tag, msg, throwable);
        }
    }
}
