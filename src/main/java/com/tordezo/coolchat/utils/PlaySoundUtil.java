/*
 * Controls PlaySoundService: playSound starts it with an int "type" extra that selects the sound,
 * and destroy stops it.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.Intent;

import com.tordezo.coolchat.service.PlaySoundService;

public class PlaySoundUtil {

    private static String TAG = "PlaySoundUtil";

    public static void playSound(Context ctx, int type) {
        LogUtil.d(TAG, "playSound" + type);
        Intent intent = new Intent();
        intent.setClass(ctx, PlaySoundService.class);
        intent.putExtra("type", type);
        ctx.startService(intent);
    }

    public static void destroy(Context ctx) {
        LogUtil.d(TAG, "destroy");
        Intent intent = new Intent();
        intent.setClass(ctx, PlaySoundService.class);
        ctx.stopService(intent);
    }

}
