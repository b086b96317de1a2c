/*
 * Drives the app under Robolectric from the splash through login to the main menu, and checks
 * where each path ends. With no user or an expired session stored, it ends at the login screen. A
 * right password or a stored session opens the menu, and an empty phone field or a wrong password
 * gets error feedback. An AppDriver is created before and closed after every test. The tests lean
 * on its static helpers to log in, restart and wait, with a millisecond limit, for the next screen
 * or for a condition. The menu tests also check which buttons each account gets enabled and what
 * two of the buttons open.
 */
package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import com.taldetia.core.App;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    /**
     * Menu buttons in the same order as the columns of the expected table in
     * startWithStoredSessionOpensMenuByPermissions; reordering one without the other breaks that
     * assertion.
     */
    private static final int[] MENU = {R.id.action_zero_km_orders, R.id.action_people_send_orders, R.id.action_search_order,
            R.id.action_pdi_tracking, R.id.action_order_rating, R.id.action_setting_center};
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /** Starts the app; returns the screen the launcher opens. */
    static Activity start() {
        // Only the splash is built and its instance is dropped; the caller checks the next started
        // screen, awaited for up to 5000 ms.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return AppDriver.next(5000);
    }

    @Test
    public void startWithoutStoredUserReachesLogin() {
        // Here the built splash itself is handed to settle with the same 5000 ms limit, and the
        // screen returned must be the login screen.
        Activity screen = AppDriver.settle(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void loginWithRightPasswordOpensMainMenu() {
        Activity menu = AppDriver.login("13800000001", "123456");
        assertEquals(MainMenuActivity.class, menu.getClass());
        assertTrue(App.Companion.hasLoginUser());
        // The menu must not take a volume key: onKeyDown returns false, so the key is left to the
        // system.
        assertFalse(menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void loginRejectsEmptyFieldAndWrongPassword() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edit_phone), password = login.findViewById(R.id.edit_password);
        password.setText("123456");
        login.findViewById(R.id.button_login).performClick();
        // With the phone left empty the click goes no further, and the required-field error is
        // read back from the phone field.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(phone.getError()));

        phone.setText("13800000001");
        password.setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        // The wrong password is answered asynchronously, so the latest toast is polled for up to
        // 5000 ms.
        assertTrue(AppDriver.waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No new screen may open within 500 ms, and no user may be stored afterwards.
        assertNull(AppDriver.next(500));
        assertTrue(!App.Companion.hasLoginUser());
    }

    @Test
    public void startWithStoredSessionOpensMenuByPermissions() throws Exception {
        // One row per user and one column per MENU entry: the first account gets all six buttons,
        // the second only search, rating and settings (indexes 2, 4 and 5).
        boolean[][] expected = {{true, true, true, true, true, true}, {false, false, true, false, true, true}};
        String[][] users = {{"13800000001", "123456"}, {"13800000002", "abc888"}};
        for (int u = 0; u < users.length; u++) {
            AppDriver.login(users[u][0], users[u][1]);
            // The restart sits between the login and the fresh start, so the menu is reached
            // through the splash from what was stored.
            AppDriver.restart();
            Activity menu = start();
            assertEquals(MainMenuActivity.class, menu.getClass());
            boolean[] enabled = new boolean[MENU.length];
            for (int i = 0; i < MENU.length; i++) enabled[i] = menu.findViewById(MENU[i]).isEnabled();
            // The phone number is the failure message, naming the account whose row did not match.
            assertArrayEquals(users[u][0], expected[u], enabled);
        }
    }

    @Test
    public void startWithInvalidSessionShowsMessageAndLogin() {
        // commit() writes synchronously, so the session whose sessionId is expired is in place
        // before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_info", "{\"phone\":\"13800000001\",\"sessionId\":\"expired\"}").commit();
        assertEquals(LoginActivity.class, start().getClass());
        assertEquals("会话已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensHostedFormsAndZeroKmBannerShowsNotice() {
        Activity menu = AppDriver.login("13800000001", "123456");
        Class<?>[][] hosted = {{SearchOrdersActivity.class, OrderSearchFragment.class}, {PdiTrackingActivity.class, PdiFragment.class}};
        int[] buttons = {R.id.action_search_order, R.id.action_pdi_tracking};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Activity form = AppDriver.next(2000);
            assertEquals(hosted[i][0], form.getClass());
            List<Fragment> fragments = ((AppCompatActivity) form).getSupportFragmentManager().getFragments();
            // The first fragment hosted by the opened form must be the one paired with that
            // button.
            assertEquals(hosted[i][1], fragments.get(0).getClass());
        }
        // The notice arrives in the background; waiting for it first keeps the banner from being
        // read before it has text.
        assertTrue(AppDriver.waitFor(() -> App.Companion.getNotifyMessage() != null, 5000));
        menu.findViewById(R.id.action_zero_km_orders).performClick();
        TextView banner = AppDriver.next(2000).findViewById(R.id.marqueeText);
        assertEquals("五一期间请按时上传在途位置，到达后及时扫描确认。", banner.getText().toString());
    }
}
