/*
 * Sends debug messages to the Android log under one fixed tag; both methods log the same way and
 * print a stack trace instead of throwing if logging fails.
 */
package ru.telvevan.androidclient.maps.util;

import android.content.Context;
import android.util.Log;

public class Logger {

    private static final String tag = "e";

    public static void logDebug(String msg){
        try {
            Log.d(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logDebugWithContext(Context context, String msg) {
        try {
            Log.d(tag, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
