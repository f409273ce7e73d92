/*
 * Caches strings on disk under string keys through one lazily opened DiskLruCache of up to 10 MiB,
 * kept in a StringDiskCache folder of the app's cache dir. The static put and get fetch the shared
 * instance. When it could not be opened, put does nothing and get returns null.
 */
package com.tordezo.coolchat.cache;

import android.content.Context;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * 用于磁盘缓存String的单利类
 */

public class StringDiskCache {
    private DiskLruCache diskLruCache;

    private static String getCacheFileDirName() {
        return "StringDiskCache";
    }

    private static StringDiskCache instance;

    /**
     * A failed open leaves instance null and returns null, so the next call tries again;
     * synchronized so concurrent first calls open the cache only once.
     */
    private synchronized static StringDiskCache getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new StringDiskCache(context);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return instance;
    }

    public static void put(Context context, String key, String value) {
        StringDiskCache instance = getInstance(context);
        if (instance != null)
            instance.put(key, value);
    }

    public static String get(Context context, String key) {
        StringDiskCache instance = getInstance(context);
        return instance == null ? null : instance.get(key);
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        File externalCacheDir = context.getExternalCacheDir();
        File cacheDir = context.getCacheDir();
        // The external cache dir is preferred; the internal one is used when external storage is
        // unavailable.
        String path = externalCacheDir != null ? externalCacheDir.getPath() : cacheDir.getPath();
        return new File(path + File.separator + uniqueName);
    }

    private StringDiskCache(Context context) throws IOException {
        File diskCacheDir = getDiskCacheDir(context, getCacheFileDirName());
        // Each entry holds one value at index 0; the cap of 10 * 1024 * 1024 is 10,485,760 bytes,
        // beyond which least recently used entries are evicted.
        diskLruCache = DiskLruCache.open(diskCacheDir, 49, 1, 10 * 1024 * 1024L);
    }

    private void put(String key, String value) {
        DiskLruCache.Editor edit = null;
        try {
            // null while another edit of this key is open; this value is then not written.
            edit = diskLruCache.edit(key);
            if (edit != null) {
                edit.set(0, value);
                edit.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed write gives the key back, so later edits of it are not refused.
            if (edit != null) {
                edit.abortUnlessCommitted();
            }
        }
    }

    private String get(String key) {
        String s = null;
        try {
            // null when nothing is cached under this key
            DiskLruCache.Value value = diskLruCache.get(key);
            if (value != null)
                s = value.getString(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null on a miss or a read failure.
        return s;
    }
}
