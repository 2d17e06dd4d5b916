package com.rensania.accelerator.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtis {

    public static void e(String tag, String msg) {
        // Log.e refuses a null message; callers pass e.getMessage() too.
        Log.e(tag, String.valueOf(msg));
    }
}
