/*
 * Shows a splash screen for two seconds, then sends the user onward. onCreate initializes
 * ShareSDK, makes the status bar transparent, applies the saved language choice, fills three image
 * views and posts a delayed task on the activity's handler. When that task runs, it opens
 * MainActivity if the current user manager holds a non-empty token, and the registration/login
 * screen otherwise; in both cases it finishes the splash. onDestroy drops the pending task. A
 * static helper reads a channel name from the app's manifest meta-data.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.LanguageUtil;

import java.util.Locale;

public class SplashActivity extends BaseActivity {

    public String nationdate;

    /**
     * Maps the stored language setting to a locale: "zh" picks Chinese and "en" picks English. Any
     * other value, null included, falls back to the device default because the equals calls are
     * made on the literals.
     */
    private void initLanguage(){
        String language = LanguageUtil.getLanguageConfig(CoolChatApplication.getApplication());
        if ("zh".equals(language)) {
            LanguageUtil.chooseLanguage(SplashActivity.this, Locale.CHINESE);
        } else if ("en".equals(language)) {
            LanguageUtil.chooseLanguage(SplashActivity.this, Locale.ENGLISH);
        } else {
            LanguageUtil.chooseLanguage(SplashActivity.this, Locale.getDefault());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ShareSDK.initSDK(this);
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.TRANSPARENT);
        initLanguage();
        initView();
        // The handler field's initializer has already run by the time onCreate executes, so it is
        // ready here. The 2000 ms delay is the splash duration, and the token is read only when
        // the task fires, not when it is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())){
                    Intent intent = new Intent(getApplicationContext(), com.tordezo.coolchat.activity.MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity instance in
                    // its task, and NEW_TASK lets it start as a task root.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    // Finishing removes the splash from the back stack.
                    finish();
                }else{
                    Intent intent = new Intent(SplashActivity.this, RegLoginCenterActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
            }
        }, 2000L);
    }

    /** Cleared at destroy, so a splash left within the delay opens nothing. */
    private final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        ImageView imageView = $(R.id.icon);
        ImageLader.displayBackground(this, R.mipmap.icon_splash, imageView);
        imageView = $(R.id.name);
        ImageLader.displayBackground(this, R.mipmap.icon_splash_slogen, imageView);
        imageView = $(R.id.bottom);
        ImageLader.displayBackground(this, R.mipmap.icon_splash_icon, imageView);
    }


    /**
     * Returns the string stored under the meta-data key read below. It returns null when ctx is
     * null, when the package manager, application info or meta-data bundle is missing, or when the
     * key is absent. If the package lookup fails, the stack trace is printed and null is returned.
     */
    public static String getChannelName(Context ctx) {
        if (ctx == null) {
            return null;
        }
        String channelName = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelName;
    }
}
