/*
 * Opens a URL in an in-app WebView, taking the URL and an optional title from a serialized
 * WebLaunchConfig in the starting intent. Callers either build the intent with getLaunchIntent or
 * start the screen with a launch overload, and each path stores the config under the same extra
 * key. onCreate reads the config back, closes the screen when it is missing, and otherwise sets
 * the title and loads the page.
 */
package com.tordezo.coolchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordezo.coolchat.R;

import java.io.Serializable;

/**
 * Shows a web page in the app, under the given title.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Both the builders and onCreate use this key, so the config can only be read back through
     * this constant.
     */
    private static final String EXTRA_CONFIG = "WebViewActivity:config";

    /**
     * The page to open and the screen's title; a null title keeps the app's.
     */
    public static class WebLaunchConfig implements Serializable {
        private final String url;
        private final String title;

        public WebLaunchConfig(String url, String title) {
            this.url = url;
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }
    }

    public static Intent getLaunchIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // No FLAG_ACTIVITY_NEW_TASK is added here, unlike in launch, so a caller starting this
        // intent from a non-Activity context must add the flag itself.
        intent.putExtra(EXTRA_CONFIG, new WebLaunchConfig(url, null));
        return intent;
    }

    public static void launch(Context context, String url) {
        launch(context, new WebLaunchConfig(url, null));
    }

    public static void launch(Context context, WebLaunchConfig config) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        // A context that is not an Activity, such as the application context, has no task to start
        // into, so Android requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebLaunchConfig config = (WebLaunchConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        // An intent without the extra has no page to show, so the screen closes instead of loading
        // a null URL.
        if (config == null) {
            finish();
            return;
        }
        // Both a null title and an empty title keep the screen's current title.
        if (!TextUtils.isEmpty(config.getTitle())) {
            setTitle(config.getTitle());
        }
        WebView webView = $(R.id.web_view);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // passing it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(config.getUrl());
    }
}
