package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.taldetia.core.App;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void startWithoutStoredUserReachesLogin() {
        Activity screen = AppDriver.settle(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void loginWithRightPasswordOpensMainMenu() {
        Activity menu = AppDriver.login("13800000001", "123456");
        assertEquals(MainMenuActivity.class, menu.getClass());
        assertTrue(App.Companion.hasLoginUser());
    }
}
