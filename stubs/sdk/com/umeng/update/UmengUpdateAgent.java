/*
 * Stand-in for the UMeng update SDK (com.umeng.update), which no registry serves. There is no
 * release channel here, so every check reports "no update" (status 1) to the listener on the main
 * thread.
 */
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one static listener, which setDefault clears, and a set of ignored version strings kept
 * only in memory.
 */
public class UmengUpdateAgent {

    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener listener;
    private static final Set<String> ignored = new HashSet<>();

    public static void setDefault() {
        listener = null;
    }

    /**
     * The flag is ignored here, unlike UMeng, where it decides whether the update dialog pops up
     * on its own.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        final UmengUpdateListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            });
        }
    }

    public static boolean isIgnore(Context context, UpdateResponse response) {
        return response != null && ignored.contains(response.version);
    }

    public static void ignoreUpdate(Context context, UpdateResponse response) {
        if (response != null) {
            ignored.add(response.version);
        }
    }

    /**
     * Nothing is ever downloaded here.
     */
    public static File downloadedFile(Context context, UpdateResponse response) {
        return null;
    }

    /**
     * Downloads nothing in this stub, unlike UMeng, which fetches the new package.
     */
    public static void startDownload(Context context, UpdateResponse response) {
    }

    public static void startInstall(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
