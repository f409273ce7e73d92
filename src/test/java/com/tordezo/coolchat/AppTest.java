package com.tordezo.coolchat;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app under Robolectric, against a fresh stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshBackend() {
        TestHost.BACKEND.reset();
    }

    @After
    public void dropSingletons() {
        TestHost.resetApp();
    }
}
