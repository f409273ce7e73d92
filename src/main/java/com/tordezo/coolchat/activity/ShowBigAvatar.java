/*
 * Shows one image full screen, loaded by Universal Image Loader from the "uri" extra, and closes
 * on any touch of the surrounding frame.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.FrameLayout;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShowBigAvatar extends BaseActivity implements View.OnTouchListener {

    ImageView imageView;
    FrameLayout touchlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String uri = intent.getStringExtra("uri");
        imageView = (ImageView) findViewById(R.id.showavatar);
        touchlayout = (FrameLayout) findViewById(R.id.touch_layout);
        touchlayout.setOnTouchListener(this);
        // Loads asynchronously with the shared common display options, so the screen can appear
        // before the image does.
        ImageLoader.getInstance().displayImage(uri, imageView, ImageLoaderUtil.getCommonDisplayOption());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.showbigavatar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        finish();
        // Returning true consumes the touch, so the screen closes on the first finger-down rather
        // than waiting for a tap to finish.
        return true;
    }
}
