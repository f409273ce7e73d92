/*
 * Shows a single avatar full screen, loaded from a network URL or a drawable resource id, under a
 * black status bar. The two Activity-based launch methods use a shared-element transition keyed by
 * EXTRA_IMAGE_VIEW. onCreate gives the ImageView that same transition name so the tapped view
 * animates into it. The Context-based launcher starts the screen without a transition, in a new
 * task. Tapping anywhere on the touch layout calls onBackPressed, which closes the screen.
 */
package com.tordezo.coolchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;

public class ShowBigAvatarActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_IMAGE_VIEW = "ShowBigAvatarActivity:image";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_IMAGE_RES_ID = "Extra_image_res_id";
    private ImageView imageView;
    private FrameLayout touchlayout;

    public static void launch(Activity context, View transitionView, String url) {
        // transitionView is the on-screen view the image grows from, and it is paired with the
        // name EXTRA_IMAGE_VIEW.
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context,
                transitionView, // `android:transitionName` in the shared element
                // layout in the launched Activity
                EXTRA_IMAGE_VIEW);
        Intent intent = new Intent(context, ShowBigAvatarActivity.class);
        intent.putExtra(EXTRA_URL, url);
        ActivityCompat.startActivity(context, intent, activityOptions.toBundle());
    }

    public static void launch(Activity context, View transitionView, @DrawableRes int resImageid) {
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context,
                transitionView, // `android:transitionName` in the shared element
                // layout in the launched Activity
                EXTRA_IMAGE_VIEW);
        Intent intent = new Intent(context, ShowBigAvatarActivity.class);
        intent.putExtra(EXTRA_IMAGE_RES_ID, resImageid);
        ActivityCompat.startActivity(context, intent, activityOptions.toBundle());
    }

    /**
     * Without an Activity there is no scene transition. NEW_TASK lets this be started from a
     * non-activity context such as the application.
     */
    public static void launch(Context context, @DrawableRes int resImageid) {
        Intent intent = new Intent(context, ShowBigAvatarActivity.class);
        intent.putExtra(EXTRA_IMAGE_RES_ID, resImageid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(0xff000000);
        Intent intent = getIntent();
        String uri = intent.getStringExtra(EXTRA_URL);
        // 0 acts as "no resource" here, since only a resId above 0 is displayed.
        int resId = intent.getIntExtra(EXTRA_IMAGE_RES_ID, 0);
        imageView = (ImageView) findViewById(R.id.showavatar);
        // This name must equal the one used in launch, or the shared-element animation can't link
        // the two views.
        ViewCompat.setTransitionName(imageView, EXTRA_IMAGE_VIEW);
        touchlayout = (FrameLayout) findViewById(R.id.touch_layout);
        touchlayout.setOnClickListener(this);
        // A non-empty URL takes priority over a resource id, and the default avatar is passed to
        // displayImage as its fallback image. With neither a URL nor a resource id, the view keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(uri)) {
            ImageLader.displayImage(this, uri, R.mipmap.ic_default_avatar, imageView);
        } else if (resId > 0) {
            ImageLader.display(this, resId, imageView);
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.showbigavatar;
    }

    @Override
    public void onClick(View v) {
        // onBackPressed is used instead of finish so that a screen opened with a shared-element
        // transition can play it in reverse on exit.
        onBackPressed();
    }
}
