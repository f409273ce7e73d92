/*
 * Shows the about screen and fills its version field, once on creation, with the string
 * UpdateManager.getVersion returns.
 */
package com.tordezo.coolchat.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.update.UpdateManager;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView version = $(R.id.version_value);
        version.setText(UpdateManager.getVersion());
    }
}
