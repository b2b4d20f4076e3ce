/*
 * Logger that writes to Android logcat, choosing the Log method from the level and passing tag,
 * message and the throwable, which may be null, straight through.
 */
package com.quatetec.epg.log;

import android.util.Log;

public class LogcatLogger implements Logger {

    @Override
    public void log(LogLevel level, String tag, String msg, Throwable throwable) {
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg, throwable);
                break;
            case DEBUG:
                Log.d(tag, msg, throwable);
                break;
            case INFO:
                Log.i(tag, msg, throwable);
                break;
            case WARN:
                Log.w(tag, msg, throwable);
                break;
            case ERROR:
                Log.e(tag, msg, throwable);
                break;
        }
    }

    @Override
    public boolean isTerminal() {
        return false;
    }
}
