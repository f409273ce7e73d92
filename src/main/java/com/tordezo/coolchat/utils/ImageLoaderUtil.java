/*
 * Builds Universal Image Loader display options that show the default avatar while loading, for an
 * empty URI and on failure. They cache decoded images in memory and on disk and apply EXIF
 * orientation.
 */
package com.tordezo.coolchat.utils;

import com.tordezo.coolchat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderUtil {
    /**
     * 获取默认option
     * @return
     */
    public static DisplayImageOptions getCommonDisplayOption() {
        // Every call builds a new options object.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_default_avatar) // resource or drawable
                .showImageForEmptyUri(R.mipmap.ic_default_avatar) // resource or drawable
                .showImageOnFail(R.mipmap.ic_default_avatar) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        return options;
    }
}
