/*
 * Entry screen offering registration, login or skipping sign-in. Register and login open their
 * activities on top of this one. Skip closes this screen, logs out of both LoginManager and the
 * message Client, and then opens MainActivity. A background image is loaded into the ad view on
 * creation.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;

public class RegLoginCenterActivity extends BaseActivity implements View.OnClickListener {

    private TextView registerView;

    private TextView loginView;

    private TextView skipLogin;

    private ImageView adImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerView = (TextView)$(R.id.register_view);
        loginView = (TextView)$(R.id.login_view);
        skipLogin = (TextView)$(R.id.skip_login);
        adImageView = (ImageView)$(R.id.ad_image);

        // The skip option is made visible here, whatever visibility the layout declares.
        skipLogin.setVisibility(View.VISIBLE);

        registerView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        skipLogin.setOnClickListener(this);

        ImageLader.displayBackground(this, R.mipmap.bg_ad_image,adImageView);
    }

    @Override
    protected boolean needStatusBarColor() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actvity_reg_login_center;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){

            case R.id.register_view:

                Intent intent = new Intent(getApplicationContext(),RegisterActivity.class);
                startActivity(intent);

                break;

            case R.id.login_view:

                Intent intentLogin = new Intent(getApplicationContext(),LoginActivity.class);
                startActivity(intentLogin);

                break;

            // Skipping ends any session held by LoginManager and Client before MainActivity
            // starts; finish() only schedules the close, so the calls after it still run.
            case R.id.skip_login:
                finish();
                LoginManager.instance().logout();
                Client.getInstance().logout();
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
                break;
        }
    }


}
