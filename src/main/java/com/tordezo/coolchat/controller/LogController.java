/*
 * Sets up logging: to the console in debug builds, and to one file per day under a Logs folder of
 * the cache dir. It also deletes old log files and zips the folder for export.
 */
package com.tordezo.coolchat.controller;

import android.content.Context;
import android.text.TextUtils;

import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.XZip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogController {
    public static final int DAY_TIME_IN_MILLIS = 24 * 60 * 60 * 1000;

    public static void init(Context context, boolean isDebug) {
        init(context, isDebug, null);
    }

    public static void init(Context context, boolean isDebug, String TAG) {

        if (isDebug) {
            LogUtil.addOutput(new LogUtil.SystemLog());
        }
        try {
            if (!TextUtils.isEmpty(TAG))
                LogUtil.setTAG(TAG);
            // The file is named from today's date in yyyy_MM_dd form, giving one file per day; any
            // failure building it is swallowed and file logging is skipped.
            LogUtil.FileLog output = new LogUtil.FileLog(getDiskCacheDir(context) + "/Logs/" + new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA).format(new Date()) + ".log");
            // Debug builds log d-level lines to the file; other builds use the i level.
            output.setLevel(isDebug ? LogUtil.Loggable.Level.d : LogUtil.Loggable.Level.i);
            LogUtil.addOutput(output);
        } catch (Exception ignored) {
        }
    }

    public static void clean(Context context) {
        File f = new File(getDiskCacheDir(context) + "/Logs/");
        if (f.exists() && f.isDirectory() && f.listFiles() != null)
            for (File f1 : f.listFiles())
                if ((System.currentTimeMillis() - f1.lastModified()) >= DAY_TIME_IN_MILLIS * 4L) {
                    f1.delete();
                }
    }

    public static String getDiskCacheDir(Context context) {
        String f = context.getExternalCacheDir() != null ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        return f;
    }

    public static File getLogZip(Context context) {
        try {
            XZip.ZipFolder(getDiskCacheDir(context) + "/Logs/", getDiskCacheDir(context) + "logs.zip");
        } catch (Exception ignored) {
            return null;
        }
        return new File(getDiskCacheDir(context) + "logs.zip");
    }
}
