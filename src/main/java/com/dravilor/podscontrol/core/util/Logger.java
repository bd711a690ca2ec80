/*
 * Sends debug-level messages to logcat under one fixed tag.
 */
package com.dravilor.podscontrol.core.util;

import android.util.Log;

/**
 * Логирование приложения.
 */
public final class Logger {

    private static final String TAG = "PodsControl";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
