/*
 * Formats durations given in seconds, and timestamps given in seconds or milliseconds, into
 * display strings. getTimeStrBySecond yields a fixed HH:MM:SS clock, while getTimeStrBySecond1
 * yields an HTML snippet of remaining membership time with each number wrapped in red font tags.
 * getTime formats a timestamp with a SimpleDateFormat pattern such as TEMPLATE_DATE_CH, and
 * getTimeDifference counts whole days between two millisecond values.
 */
package com.rensania.accelerator.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间转换工具类 需将日期转成毫秒
 */

public class DataUtil {

    // 时间模式(2015年4月21日)
    public static final String TEMPLATE_DATE_CH = "yyyy年MM月dd日";

    private static final int MINUTE_SECOND = 60;
    private static final int HOUR_SECOND = MINUTE_SECOND * 60;


    /**
     * Example: 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, so 01:02:05; hours
     * above 99 print with more than two digits.
     */
    public static String getTimeStrBySecond(int time) {
        if (time <= 0) {
            return "00:00:00";
        }
        int hour = 0;
        int minute = 0;
        if (time / HOUR_SECOND > 0) {
            hour = time / HOUR_SECOND;
            time = time - hour * HOUR_SECOND;
        }
        if (time / MINUTE_SECOND > 0) {
            minute = time / MINUTE_SECOND;
            time = time - minute * MINUTE_SECOND;
        }

        String str = (hour >= 10 ? hour + "" : "0" + hour) + ":";
        str += minute >= 10 ? minute + "" : "0" + minute;
        str += ":";
        str += time >= 10 ? time + "" : "0" + time;
        return str;
    }
    /**
     * Example: 7500 gives day 0, hour 2 with 300 left, minute 5, so the hours-and-minutes branch
     * returns 2 hours 5 minutes.
     */
    public static String getTimeStrBySecond1(int time) {
        if (time <= 0) {
            return "你的会员时长已到期";
        }
        // From ten days up (864000 seconds and more) only whole days are shown, and hours are
        // dropped.
        if (time / 86400 >= 10) {
            return "剩余<font color=\"#cb0101\">" + time / 86400 + "</font>天";
        }
        int day = time / 86400;
        int hour = (time - day * 24 * HOUR_SECOND) / HOUR_SECOND;
        int minute = 0;
        if (hour > 0) {
            time = time - hour * HOUR_SECOND;
        }
        if (time / MINUTE_SECOND > 0) {
            minute = time / 60;
            time = time - minute * MINUTE_SECOND;
        }

        if (day >= 1) {
            return "剩余<font color=\"#cb0101\">" + day + "</font>天"
                    + "<font color=\"#cb0101\">" + hour + "</font>小时";
        } else if (hour >= 1) {
            return "剩余<font color=\"#cb0101\">" + hour + "</font>小时"
                    + "<font color=\"#cb0101\">" + minute + "</font>分钟";
        } else  {
            return "剩余<font color=\"#cb0101\">" + minute + "</font>分钟";
        }

    }

    /**
     * 服务器时间转换本地时间
     */
    public static String getTime(long millis, String template) {
        if (millis == 0) {
            return "";
        }

        String digits = millis + "";

        Date date;
        // Exactly 10 digits is taken as seconds and scaled by 1000; any other length is treated as
        // milliseconds.
        if (digits.length() == 10) {
            date = new Date(millis * 1000);
        } else {
            date = new Date(millis);
        }
        SimpleDateFormat formatter = new SimpleDateFormat(template, Locale.getDefault());
        return formatter.format(date);
    }

    // 计算两个时间差，返回的是多少天
    public static long getTimeDifference(long startTime, long endTime) {
        // Integer division truncates toward zero, so a 36-hour difference gives 1, and an end
        // before the start gives zero or a negative count.
        return (endTime - startTime) / (24 * 60 * 60 * 1000);
    }

}
