/*
 * Logs at info, debug or error under the tag MNO; String.valueOf turns a null message into the
 * text "null".
 */
package com.valmeza.mno.utils;

import android.util.Log;

public class MyLog {

    private static final String TAG = "MNO";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
