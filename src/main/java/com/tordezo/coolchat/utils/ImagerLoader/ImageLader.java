/*
 * Static helpers that load images into an ImageView with Glide. The avatar loaders crop the result
 * to a circle, show the default avatar while loading and cache the source image on disk. The plain
 * display loaders show the same placeholder but do no cropping. Overloads taking an Activity,
 * FragmentActivity or Fragment first ask assertActivity or assertFragment, which return true when
 * the host can no longer show the image, and then skip the load entirely; the Context overloads
 * load without that check. displayBackground sets a drawable directly and turns to Glide only when
 * decoding runs out of memory.
 */
package com.tordezo.coolchat.utils.ImagerLoader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class ImageLader {
    /**
     * Placeholder shown by every avatar loader and by each display overload that takes a String
     * url while the real image loads.
     */
    private static final int defAvatar = R.mipmap.ic_default_avatar;

    /**
     * No host check here, so this overload loads even for a finishing Activity passed as a plain
     * Context; the Activity overloads below add that guard.
     */
    public static void displayAvatar(Context context, String url, final ImageView targetView) {
        Glide.with(context)
                .load(url)
                .placeholder(defAvatar)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                .into(targetView);

    }

    /**
     * Loads an in-memory bitmap, so the SOURCE disk cache setting has nothing to fetch; the circle
     * crop still applies.
     */
    public static void displayAvatar(Activity context, Bitmap bitmap, final ImageView targetView) {
        if (!assertActivity(context)) {
            Glide.with(context)
                    .load(bitmap)
                    .placeholder(defAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }
    }

    public static void displayAvatar(Activity context, File file, final ImageView targetView) {
        if (!assertActivity(context)) {
            Glide.with(context)
                    .load(file)
                    .placeholder(defAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }
    }

    public static void displayAvatar(Activity context, String url, final ImageView targetView) {
        if (!assertActivity(context)) {

            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }
    }

    public static void displayAvatar(Fragment context, String url, final ImageView targetView) {
        if (!assertFragment(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }
    }

    /**
     * Support-library fragments go through the support assertFragment overload; Java picks it from
     * the static parameter type.
     */
    public static void displayAvatar(android.support.v4.app.Fragment context, String url, final ImageView targetView) {
        if (!assertFragment(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }
    }

    /**
     * The int parameter named url is a drawable resource id, not a URL.
     */
    public static void displayBackground(Context context, @DrawableRes int url, final ImageView imageView) {
        try {
            // The fast path decodes the resource at full size on the calling thread; a very large
            // drawable can throw OutOfMemoryError here.
            imageView.setImageResource(url);
        } catch (OutOfMemoryError e) {
            // Glide downsamples to the view's size, and with both caches off and no transform it
            // keeps no extra copy of the large bitmap after loading.
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .dontTransform()
                    .into(imageView);
        }
    }


    /**
     * dontAnimate drops the fade-in, and errorResourceId is shown if the load fails; there is no
     * placeholder while loading.
     */
    public static void displayImage(Context context, String url, int errorResourceId, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(errorResourceId)
                .into(imageView);
    }

    public static void displayImage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);

    }

    public static void
    display(Context context, @DrawableRes int url, final ImageView targetView) {
        Glide.with(context)
                .load(url)
                .into(targetView);
    }


    /**
     * Unlike displayAvatar, no circle crop and no disk cache strategy, so Glide's default caching
     * applies.
     */
    public static void display(Context context, String url, final ImageView targetView) {
        Glide.with(context)
                .load(url)
                .placeholder(defAvatar)
                .into(targetView);
    }

    public static void display(Activity context, String url, final ImageView targetView) {
        if (!assertActivity(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .into(targetView);
        }
    }

    /**
     * For a FragmentActivity argument Java chooses this overload over the Activity one because the
     * type is more specific; the behaviour is the same.
     */
    public static void display(FragmentActivity context, String url, final ImageView targetView) {
        if (!assertActivity(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .into(targetView);
        }
    }

    public static void display(Fragment context, String url, final ImageView targetView) {
        if (!assertFragment(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .into(targetView);
        }
    }

    public static void display(android.support.v4.app.Fragment context, String url, final ImageView targetView) {
        if (!assertFragment(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .into(targetView);
        }
    }


    /**
     * This avatar overload sets no disk cache strategy, unlike the other displayAvatar methods, so
     * Glide's default is used.
     */
    public static void displayAvatar(FragmentActivity context, String url, final ImageView targetView) {
        if (!assertActivity(context)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(defAvatar)
                    .bitmapTransform(new CropCircleTransformation(CoolChatApplication.getApplication()))
                    .into(targetView);
        }

    }

    //如果activity已经销毁了则不出现加载
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean assertActivity(final Activity activity) {
        // isDestroyed only exists from API 17, so the version check must come first;
        // short-circuiting keeps older devices from calling it. TargetApi only quiets the lint
        // warning about that call.
        return activity == null ||
                activity.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Returns true, meaning skip the load, for a null, detached, hidden or removing fragment; a
     * hidden fragment gets no image, so showing it later needs another display call.
     */
    private static boolean assertFragment(final android.app.Fragment fragment) {
        return fragment == null ||
                fragment.isDetached() ||
                fragment.isHidden() ||
                fragment.isRemoving();
    }

    private static boolean assertFragment(final android.support.v4.app.Fragment fragment) {
        return fragment == null ||
                fragment.isDetached() ||
                fragment.isHidden() ||
                fragment.isRemoving();
    }


}
