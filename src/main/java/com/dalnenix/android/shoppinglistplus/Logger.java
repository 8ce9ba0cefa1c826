/*
 * Routes the app's log calls to android.util.Log under one fixed tag, so all of them can be
 * filtered together. Each public method picks a priority and hands off to one of two private
 * dispatchers, with or without a Throwable.
 */
package com.dalnenix.android.shoppinglistplus;

import android.util.Log;

public class Logger {

    private static final String TAG = "ShoppingListPlus";

    /**
     * String.valueOf turns a null argument into the text "null" rather than passing null on.
     */
    public static void debug(Object msg) {
        log(Log.DEBUG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void debug(String msg, Throwable t) {
        log(Log.DEBUG, msg, t);
    }

    public static void error(String msg) {
        log(Log.ERROR, msg);
    }

    public static void error(Throwable t) {
        // The message is the throwable's own localized message, and the throwable itself is passed
        // so its stack trace is logged.
        log(Log.ERROR, t.getLocalizedMessage(), t);
    }

    public static void error(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg);
    }

    public static void warn(Throwable t) {
        log(Log.WARN, t.getLocalizedMessage(), t);
    }

    private static void log(int level, String message) {
        switch (level) {
            case Log.DEBUG:
                Log.d(TAG, message);
                break;
            case Log.ERROR:
                Log.e(TAG, message);
            break;
            case Log.WARN:
                Log.w(TAG, message);
            break;
            // Only DEBUG, ERROR and WARN are mapped; any other priority, such as Log.INFO, throws.
            default:
                throw new IllegalArgumentException("Log priority not handled: " + level);
        }
    }

    private static void log(int level, String message, Throwable t) {
        switch (level) {
            case Log.DEBUG:
                Log.d(TAG, message, t);
                break;
            case Log.ERROR:
                Log.e(TAG, message, t);
            break;
            case Log.WARN:
                Log.w(TAG, message, t);
            break;
            default:
                throw new IllegalArgumentException("Log priority not handled: " + level);
        }
    }
}
