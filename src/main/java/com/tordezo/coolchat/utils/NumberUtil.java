/*
 * Parses strings into numbers and falls back to a default instead of throwing when parsing fails.
 * The one-argument forms use 0 as the default.
 */
package com.tordezo.coolchat.utils;

public class NumberUtil {
    public static long toLong(String longString,long defaultValue){
        long l;
        try {
            // Example: "42" gives 42; "12a" or an out-of-range value such as 9223372036854775808
            // throws NumberFormatException, and the default is returned.
            l = Long.parseLong(longString);
        } catch (NumberFormatException e) {
            l = defaultValue;
        }
        return l;
    }
    public static long toLong(String longString){
        return toLong(longString,0);
    }

    public static int toInt(String intString,int defaultValue){
        int l;
        try {
            l = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            l = defaultValue;
        }
        return l;
    }
    public static int toInt(String intString){
        return toInt(intString,0);
    }

    /**
     * The int default is widened to double on fallback.
     */
    public static double toDouble(String intString,int defaultValue){
        double l;
        try {
            l = Double.parseDouble(intString);
        } catch (NumberFormatException e) {
            l = defaultValue;
        }
        return l;
    }
    public static double toDouble(String intString){
        return toDouble(intString,0);
    }
}
