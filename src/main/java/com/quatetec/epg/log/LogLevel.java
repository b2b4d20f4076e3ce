/*
 * Severity levels passed to each Logger; LogcatLogger maps each to one Log method.
 */
package com.quatetec.epg.log;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
