/*
 * Shows the location screen layout with a back control that closes it. The back control is wired
 * directly in onCreate, while the findViews and setListeners hooks are empty.
 */
package com.tordezo.coolchat.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.tordezo.coolchat.R;

/**
 * 地区
 */

public class ProfileLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LinearLayout butbanck = (LinearLayout) findViewById(R.id.button_back);
        butbanck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        findViews();
        setListeners();

    }

    private void setListeners() {

    }

    private void findViews() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_location;
    }

    }
