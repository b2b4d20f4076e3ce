/*
 * Sink LogManager calls per message; a terminal sink stops that dispatch.
 */
package com.quatetec.epg.log;

public interface Logger {
    void log(LogLevel level, String tag, String log, Throwable throwable);
    boolean isTerminal();
}
