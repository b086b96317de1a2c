package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.taldetia.core.App;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private JSONObject ask(String call) throws Exception {
        try (InputStream in = new URL(driver.server.url() + call).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Activity settings(String phone, String password) {
        AppDriver.login(phone, password).findViewById(R.id.action_setting_center).performClick();
        return AppDriver.next(2000);
    }

    private static Activity open(Activity settings, int button) {
        settings.findViewById(button).performClick();
        return AppDriver.next(2000);
    }

    private static boolean toast(String text) {
        return AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void settingsOpensScreensAndLogsOutBehindConfirm() throws Exception {
        Activity settings = settings("13800000001", "123456");
        int[] buttons = {R.id.button_user_profile, R.id.button_modify_profile, R.id.button_modify_password, R.id.button_about_us};
        Class<?>[] screens = {AccountInformationActivity.class, ModifyUserInfoActivity.class, ModifyPasswordActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        String session = App.Companion.getSessionId();
        settings.findViewById(R.id.button_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.msg_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(LoginActivity.class, AppDriver.next(2000).getClass());
        assertFalse(App.Companion.hasLoginUser());
        assertNull(App.Companion.getPhone());
        assertEquals(0, ask("api/checksession?vcmobile=13800000001&vcsession=" + session).getInt("resStatus"));
    }

    @Test
    public void accountInformationListsUserAndShowsServerError() throws Exception {
        Activity settings = settings("13800000001", "123456");
        ListView list = open(settings, R.id.button_user_profile).findViewById(R.id.view_account_information);
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null, 5000));
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) values.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("value"));
        assertEquals(Arrays.asList("13800000001", "张明", "承运商", "CY001", "是"), values);

        ask("api/UserLogOut?vcmobile=13800000001");
        Activity failed = open(settings, R.id.button_user_profile);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(failed).contains("Error: 会话已失效，请重新登录"), 5000));
    }

    @Test
    public void modifyUserInfoLoadsAndSavesProfile() {
        Activity settings = settings("13800000002", "abc888");
        Activity form = open(settings, R.id.button_modify_profile);
        EditText name = form.findViewById(R.id.user_name);
        Spinner kind = form.findViewById(R.id.classification_user);
        assertTrue(AppDriver.waitFor(() -> name.getText().toString().equals("李华"), 5000));
        assertEquals("经销商", kind.getSelectedItem());

        name.setText("李小华");
        ((EditText) form.findViewById(R.id.user_no)).setText("D009");
        kind.setSelection(0);
        AppDriver.waitFor(() -> true, 0); // lays out the spinner's new selection, which the form sends
        form.findViewById(R.id.confirm_button).performClick();
        assertTrue(toast("用户信息已修改"));

        Activity again = open(settings, R.id.button_modify_profile);
        assertTrue(AppDriver.waitFor(() -> ((EditText) again.findViewById(R.id.user_name)).getText().toString().equals("李小华"), 5000));
        assertEquals("D009", ((EditText) again.findViewById(R.id.user_no)).getText().toString());
        assertEquals("工厂", ((Spinner) again.findViewById(R.id.classification_user)).getSelectedItem());
    }

    private static void submit(Activity form, String old, String fresh, String confirm) {
        ((EditText) form.findViewById(R.id.old_password_txt)).setText(old);
        ((EditText) form.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) form.findViewById(R.id.confirm_new_password)).setText(confirm);
        form.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void modifyPasswordChecksFieldsAndChangesTheLoginPassword() {
        Activity form = open(settings("13800000001", "123456"), R.id.button_modify_password);
        submit(form, "", "", "");
        for (int id : new int[] {R.id.old_password_txt, R.id.new_password, R.id.confirm_new_password}) {
            assertEquals(form.getString(R.string.error_field_required), String.valueOf(((EditText) form.findViewById(id)).getError()));
        }
        submit(form, "123456", "654321", "654322");
        assertEquals(form.getString(R.string.msg_pwd_not_match), String.valueOf(((EditText) form.findViewById(R.id.confirm_new_password)).getError()));
        submit(form, "000000", "654321", "654321");
        assertTrue(toast("原密码错误"));
        submit(form, "123456", "654321", "654321");
        assertTrue(toast("密码修改成功"));
        assertEquals(MainMenuActivity.class, AppDriver.login("13800000001", "654321").getClass());
    }
}
