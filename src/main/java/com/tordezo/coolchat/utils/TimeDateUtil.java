/*
 * Formats timestamps and durations into display strings and parses "hh:mm:ss" text back into
 * seconds. Each timestamp formatter treats 0 as "now", scales values that look like seconds up to
 * milliseconds, and then applies one of the shared SimpleDateFormat patterns.
 */
package com.tordezo.coolchat.utils;

import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeDateUtil {

    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

    private static SimpleDateFormat defalueDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    private static SimpleDateFormat nowTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static String toDateTimeString(long longtime) {

        // Zero means "format the current time".
        if (longtime == 0)
            longtime = System.currentTimeMillis();

        // values in seconds are converted to milliseconds
        if ((System.currentTimeMillis() / longtime) > 500)
            longtime = longtime * 1000;

        Date time = new Date(longtime);

        return simpleDateFormat.format(time);
    }

    public static String toFormat(long longtime) {

        if (longtime == 0)
            longtime = System.currentTimeMillis();

        // Same heuristic as above: a millisecond value near now gives a ratio of about 1, while a
        // seconds value gives about 1000 and is multiplied by 1000.
        if ((System.currentTimeMillis() / longtime) > 500)
            longtime = longtime * 1000;

        Date time = new Date(longtime);

        return format.format(time);
    }

    public static String toDateString(long longtime) {


        if (longtime == 0)
            longtime = System.currentTimeMillis();

        if ((System.currentTimeMillis() / longtime) > 500)
            longtime = longtime * 1000;

        Date time = new Date(longtime);

        return defalueDateFormat.format(time);
    }

    public static String toTimeString(long longtime) {

        if (longtime == 0)
            longtime = System.currentTimeMillis();

        if ((System.currentTimeMillis() / longtime) > 500)
            longtime = longtime * 1000;

        Date time = new Date(longtime);

        // Uses the default locale's short time style instead of a fixed pattern.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
    }

    public static String smartTime(long longtime) {
        //if today return time
        if(DateUtils.isToday(longtime))
            return toTimeString(longtime);
        else
            return toDateTimeString(longtime);
    }

    public static boolean isEmpty(String s) {
        // Treats null, "", the literal text "null" and strings made only of spaces, tabs, CR or LF
        // as empty.
        if (null == s || "".equals(s) || (null + "").equals(s))
            return true;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    public static String secondToMmss(int second) {

        int ss = (int) (second % 60);

        int mm = (int) (second / 60);

        // Example: 125 gives "02'05''"; minutes are not capped, so 6000 gives "100'00''".
        return (mm < 10 ? "0" : "") + mm + "'" + (ss < 10 ? "0" : "") + ss
                + "''";

    }

    public static String msToMmss(long second) {

        // Takes milliseconds despite the parameter name; example: 65000 gives "01:05".
        int ss = (int) (second / 1000) % 60;

        int mm = (int) (second / 1000) / 60;

        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;

    }

    public static String secondHHmmss(int second) {
        int hh = (second) / 3600;

        int mm = (second - hh * 3600) / 60;

        int ss = (second - hh * 3600 - mm * 60);

        // Example: 3725 gives "01:02:05".
        return String.format("%02d:%02d:%02d", hh, mm, ss);
    }

    public static int textToSecond(String time_lenth) {
        String[] parts = time_lenth.split(":");
        // Returns -1 unless there are exactly three colon-separated parts; a part that is not a
        // number counts as 0. Example: "01:02:05" gives 3725.
        if (parts.length != 3)
            return -1;

        return NumberUtil.toInt(parts[0]) * 3600 +
                NumberUtil.toInt(parts[1]) * 60 +
                NumberUtil.toInt(parts[2]);
    }

    public static String secondToTextMS(int second) {
        int mm = (second) / 60;

        int ss = (second - mm * 60);

        // Example: 125 gives "02m05s".
        return String.format("%02dm%02ds", mm, ss);
    }

    public static double secondToHours(int second, int s) {
        double value;
        if (0 == second) {
            value = 0;
        } else {
            BigDecimal v1 = new BigDecimal(second);
            BigDecimal v2 = new BigDecimal(3600);

            // s is the number of decimal places, and ROUND_DOWN truncates: 5000 with s = 2 gives
            // 1.38, and 5400 gives 1.5.
            value = v1.divide(v2, s, BigDecimal.ROUND_DOWN).doubleValue();
        }
        return value;
    }

    public static String nowTime(){
        return nowTimeFormat.format(new Date());
    }


}
