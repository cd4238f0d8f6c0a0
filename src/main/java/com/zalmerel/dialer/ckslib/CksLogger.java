/*
 * Logging calls for the ckslib package, all of which do nothing here: every print and add method
 * has an empty body, clearLog does nothing, and getLog returns null.
 */
package com.zalmerel.dialer.ckslib;

import com.component.ConnectionState;

public class CksLogger {
    /**
     * Constant false, so any code guarded by this flag is compiled out.
     */
    public static final boolean DEBUG = false;

    public static synchronized void addToLog(ConnectionState state, String tag, String message) {}

    public static void clearLog() {}

    public static String getLog() { return null; }

    public static void printDebug(ConnectionState state, String tag, String message) {}

    public static void printError(ConnectionState state, String tag, String message) {}

    public static void printInfo(ConnectionState state, String tag, String message) {}

    public static void printNative(ConnectionState state, String tag, String message) {}
}
