/*
 * Checks where the splash screen leads with and without a stored token, and that the stored
 * language setting sets the app's locale. afterSplash launches the splash, advances the clock past
 * its timer and reads which activity it started.
 */
package com.tordezo.coolchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordezo.coolchat.activity.MainActivity;
import com.tordezo.coolchat.activity.RegLoginCenterActivity;
import com.tordezo.coolchat.activity.SplashActivity;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.LanguageUtil;

import org.junit.Test;

import java.util.Locale;

public class StartTest extends AppTest {

    private String afterSplash() {
        SplashActivity splash = TestHost.launch(SplashActivity.class);
        TestHost.idleFor(2100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void splashLeadsToTheLoginCentreWithoutAToken() {
        assertEquals(RegLoginCenterActivity.class.getName(), afterSplash());
    }

    @Test
    public void splashLeadsToTheMainScreenWithAStoredToken() {
        // The token is stored before the splash is launched, as the test expects the splash to
        // read it at start; AppTest's reset drops it again afterwards.
        CurrentUserManager.instance(CoolChatApplication.getApplication()).setToken("stored-token");
        assertEquals(MainActivity.class.getName(), afterSplash());
    }

    @Test
    public void theStoredLanguagePicksTheLocale() {
        CoolChatApplication app = CoolChatApplication.getApplication();
        String[] stored = {"zh", "en", "auto"};
        // "auto" is expected to follow the JVM's default locale; the three stored values are tried
        // in one test, each with a fresh splash.
        Locale[] expected = {Locale.CHINESE, Locale.ENGLISH, Locale.getDefault()};
        for (int i = 0; i < stored.length; i++) {
            LanguageUtil.setLanguageConfig(app, stored[i]);
            TestHost.launch(SplashActivity.class);
            assertEquals(expected[i], app.getResources().getConfiguration().locale);
        }
    }
}
