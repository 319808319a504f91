/*
 * Static log entry points at five levels, s taking no tag and the rest a tag, each also with a
 * Throwable form. Callers still evaluate their arguments, string concatenations included, before
 * the empty call.
 */
package com.peltenex.util;

public class Logger {
    // Logging is disabled; every method is a no-op.
    private static final boolean LOGGER_ENABLED = false;

    public static void s(String msg) {
    }

    public static void s(String msg, Throwable tr) {
    }

    public static void i(String tagName, String msg) {
    }

    public static void i(String tagName, String msg, Throwable tr) {
    }

    public static void w(String tagName, String msg) {
    }

    public static void w(String tagName, String msg, Throwable tr) {
    }

    public static void d(String tagName, String msg) {
    }

    public static void d(String tagName, String msg, Throwable tr) {
    }

    public static void e(String tagName, String msg) {
    }

    public static void e(String tagName, String msg, Throwable tr) {
    }
}
