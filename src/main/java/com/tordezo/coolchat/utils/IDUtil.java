/*
 * Returns the part of an IM id after its first underscore, or the whole id if it has none.
 * "u_12_3" gives "12_3", and a null or empty id gives "".
 */
package com.tordezo.coolchat.utils;

import android.text.TextUtils;

public class IDUtil {

    public static String imIdToId(String imId) {
        String id;
        if (TextUtils.isEmpty(imId)) {
            id = "";
        } else {
            int i = imId.indexOf("_");
            if (i >= 0) {
                id = imId.substring(i + 1);
            } else {
                id = imId;
            }
        }
        return id;
    }
}
