package com.rensania.accelerator.util;

import android.content.Context;

import java.util.HashMap;

/**
 * 统计事件. The app carries no analytics SDK, so events are only logged.
 */
public class StatUtils {

    public static void addEvent(Context context, String id, HashMap<String, Object> map) {
        LogUtis.e("StatUtils", id + " " + map);
    }

    public static void addEvent(Context context, String id) {
        LogUtis.e("StatUtils", id);
    }

    public static void onPageStart(String page) {
        LogUtis.e("StatUtils", "start " + page);
    }

    public static void onPageEnd(String page) {
        LogUtis.e("StatUtils", "end " + page);
    }
}
