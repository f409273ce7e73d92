/*
 * Lets Glide draw images as circles by handing each bitmap to CircleBitmap with the argument 2;
 * getId gives Glide a fixed key for this transformation.
 */
package com.tordezo.coolchat.utils.ImagerLoader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tordezo.coolchat.utils.choosepicture.CircleBitmap;

/**
 * Glide transformation that crops an image to the circle inscribed in its square.
 */
public class CropCircleTransformation extends BitmapTransformation {

    public CropCircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return new CircleBitmap().getCircleBitmap(toTransform, 2);
    }

    @Override
    public String getId() {
        // Because the id is a constant, every instance counts as the same transformation in
        // Glide's cache keys.
        return "CropCircleTransformation";
    }
}
