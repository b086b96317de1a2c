package com.taldetia.shishunlogistic;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would (the launcher SplashActivity) with the server stand-in running,
 * and prints the screen it reaches. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AppDriver driver = new AppDriver();
        try {
            Activity screen = AppDriver.settle(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppDriver.texts(screen)) System.out.println("  " + text);
        } finally {
            driver.close();
        }
    }
}
