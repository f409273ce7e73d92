/*
 * A settings screen with items for password, legal pages, cache, version and about, plus a bottom
 * button that logs out a signed-in user or opens the login center otherwise. findViews always
 * hides the help item, and hides the exit button when no one is signed in. setListeners sends
 * every item click to onClick, which switches on the view id. A user counts as signed in when
 * CurrentUserManager reports a positive id and a non-empty token; the change-password item and the
 * exit button each repeat this test inline rather than calling isUserNotLogin.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LinkKeeper;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.UserRoleManager;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.update.UpdateManager;
import com.tordezo.coolchat.utils.LanguageUtil;
import com.tordezo.coolchat.utils.ServiceUtil;

/**
 * SettingsActivity
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private View mItemChangePassword;
    private View mItemPrivacyPolicy;
    private View mItemUserAgreement;
    private View mItemHelpDocument;
    private View mItemCleanCache;
    private View mItemCheckVersion;
    private View mItemAboutUs;
    private View exitButtonLayout;
    private TextView mVersionValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViews();
        setListeners();
        // The version label comes from a fixed string, not from the installed package.
        mVersionValue.setText("2.6.0");
    }

    private void findViews() {
        mItemChangePassword = $(R.id.setting_item_change_password);
        mItemPrivacyPolicy = $(R.id.setting_item_privacy_policy);
        mItemUserAgreement = $(R.id.setting_item_user_agreement);
        mItemCleanCache = $(R.id.setting_item_clean_cache);
        mItemHelpDocument = $(R.id.setting_item_help_document);
        exitButtonLayout = $(R.id.exit_button_layout);
        // Hidden every time the screen opens, even though setListeners still registers a click
        // listener for it.
        mItemHelpDocument.setVisibility(View.GONE);
        // Only the layout is hidden here; the submit case in onClick still has its own signed-out
        // branch that opens the login center.
        if (isUserNotLogin()) {
            exitButtonLayout.setVisibility(View.GONE);
        }
        mItemCheckVersion = $(R.id.setting_item_version_check);
        mItemAboutUs = $(R.id.setting_item_about_us);
        mVersionValue = (TextView) $(R.id.version_value);
    }

    /**
     * Signed out means the id is zero or negative, or the token is null or empty. For example, id
     * 42 with an empty token still counts as signed out.
     */
    private boolean isUserNotLogin() {
        return CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() <= 0
                || TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken());
    }

    private void setListeners() {
        mItemChangePassword.setOnClickListener(this);
        mItemPrivacyPolicy.setOnClickListener(this);
        mItemUserAgreement.setOnClickListener(this);
        mItemHelpDocument.setOnClickListener(this);
        mItemCleanCache.setOnClickListener(this);
        mItemCheckVersion.setOnClickListener(this);
        mItemAboutUs.setOnClickListener(this);
        // The submit id is the log-out button handled in onClick. It is looked up directly rather
        // than kept in a field.
        $(R.id.submit).setOnClickListener(this);

        if (!"release".equals("release")) {
            mItemCheckVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(v.getContext(), ProtoConstants.serverPort + "", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.setting_item_change_password:
                // Signed-out users are sent to the login center instead of the change-password
                // screen.
                if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() > 0
                        && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
                    startActivity(new Intent(this, ChangePasswordActivity.class));
                } else {
                    intent = new Intent(this, RegLoginCenterActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.setting_item_version_check:
                UpdateManager.getInstance().checkUpdate(this, true);
                break;
            case R.id.setting_item_privacy_policy:
                // Each legal item opens WebViewActivity on a fixed page with a localized title
                // from resources.
                WebViewActivity.launch(this, new WebViewActivity.WebLaunchConfig("http://www.talkapp.example/v4/articles/privacy", getString(R.string.settings_privacy_policy)));
                break;
            case R.id.setting_item_help_document:
                HelpListActivity.launch(this);
                break;
            case R.id.setting_item_user_agreement:
                WebViewActivity.launch(this, new WebViewActivity.WebLaunchConfig("http://www.talkapp.example/v4/articles/protocol", getString(R.string.settings_user_agreement)));
                break;
            case R.id.setting_item_clean_cache:
                // Glide's disk cache may only be cleared off the main thread.
                Glide.get(this).clearMemory();
                // The memory cache is cleared on the main thread just above. The disk clear uses
                // the application context so the background thread doesn't hold on to this
                // activity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(getApplicationContext()).clearDiskCache();
                    }
                }).start();
                // The confirmation appears immediately, possibly before the background disk clear
                // has finished.
                showMessage(R.string.settings_cache_cleaned);
                break;
            case R.id.setting_item_about_us:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.submit:
                if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getId() > 0
                        && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
                    // A role of 1 is first changed to 0 and the foreground service is stopped;
                    // other roles skip this step.
                    if (CurrentUserManager.instance(CoolChatApplication.getApplication()).getRole() == 1) {
                        UserRoleManager.getInstance().changeUserRole(this, 0, null);
                        ServiceUtil.stopForeService(this);
                    }
                    // The log-out order is: sign out through LoginManager and Client, disable
                    // ReConnectManager and LinkKeeper, close the activities tracked by AppManager,
                    // then start the login center from this activity.
                    LoginManager.instance().logout();
                    Client.getInstance().logout();
                    ReConnectManager.instance().setEnabled(false);
                    LinkKeeper.instance().setEnabled(false);
                    AppManager.getInstance().finishAllActivity();
                    intent = new Intent(this, RegLoginCenterActivity.class);

                    startActivity(intent);
                } else {
                    intent = new Intent(this, RegLoginCenterActivity.class);
                    startActivity(intent);

                }
                break;

        }
    }

    private int getLanguageConfigIndex() {
        int index = 0;
        String code = LanguageUtil.getLanguageConfig(this);
        if ("zh".equals(code)) {
            index = 1;
        } else if ("en".equals(code)) {
            index = 2;
        }
        return index;
    }

}
