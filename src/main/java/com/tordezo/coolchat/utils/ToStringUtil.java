/*
 * Renders lists and iterables as comma-joined toString values, with a trailing comma after the
 * last element; a null argument gives "".
 */
package com.tordezo.coolchat.utils;

import java.util.List;

public class ToStringUtil {

    public static<T> String listToString(List<T> list) {
        String strValue;
        if(list == null) {
            strValue = "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Example: a list of 1 and 2 gives "size:2, 1,2,".
            sb.append("size:" + list.size() + ", ");
            for(T t : list) {
                sb.append(t.toString()).append(",");
            }
            strValue = sb.toString();
        }
        return strValue;
    }

    public static<T extends Iterable> String collectionToString(T t) {
        String strValue;
        if(t == null) {
            strValue = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for(Object obj : t) {
                // Unlike listToString this adds no size prefix; a null element throws
                // NullPointerException here.
                sb.append(obj.toString()).append(',');
            }
            strValue = sb.toString();
        }
        return strValue;
    }
}
