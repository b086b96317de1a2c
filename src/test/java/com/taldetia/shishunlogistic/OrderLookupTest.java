/*
 * Exercises the order look-up screens against the BackendServer's seeded orders. Each test logs
 * in, then opens screens either by clicking through the main menu and taking next(), or by
 * launching their Intents with AppDriver.launch. Replies are awaited with waitFor, which idles the
 * main looper until the condition holds. Results are read from the activities' list fields,
 * adapters or visible texts. The error tests point Config's API URL at a stopped server or at a
 * one-reply HttpServer, or end the session on the server, and then expect each screen's own error
 * code in its text.
 */
package com.taldetia.shishunlogistic;

import static com.taldetia.shishunlogistic.AppDriver.launch;
import static com.taldetia.shishunlogistic.AppDriver.next;
import static com.taldetia.shishunlogistic.AppDriver.texts;
import static com.taldetia.shishunlogistic.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.taldetia.core.Config;
import com.taldetia.core.RemoteHelper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.BackendServer;

/** Order look-up jobs: search, order lists, logistics, details, status, statistics, rating, push routing. */
@RunWith(RobolectricTestRunner.class)
public class OrderLookupTest {
    /**
     * Replaced in every setUp; one test also swaps it for a driver started with a bigger seed.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        // Starts a fresh server and clears the cached user, so each login really goes through the
        // login screen.
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds at the end, including a replacement made inside a
        // test.
        driver.close();
    }

    @Test
    public void searchFormSendsChosenStatusAndRowOpensLogistics() {
        // Going through the menu makes the search form a started activity, which next() then
        // creates.
        Activity menu = AppDriver.login("13800000001", "123456");
        menu.findViewById(R.id.action_search_order).performClick();
        Activity form = next(5000);
        ((Spinner) form.findViewById(R.id.status_spinner)).setSelection(2); // 未离昌
        form.findViewById(R.id.btn_search).performClick();
        // Search results open in a separate list screen, whose rows arrive after it starts.
        OrderListActivity list = (OrderListActivity) next(5000);
        assertTrue(waitFor(() -> list.list.size() > 0, 5000));
        // The chosen status narrows the results to the two seeded orders listed.
        assertEquals(Arrays.asList("ZK24050001", "ZK24050002"), column(list.list, "orderNumber"));

        // Position 1 opens ZK24050001, the first row, so the view's positions are one ahead of the
        // data rows.
        list.dataView.performItemClick(null, 1, 1);
        // The row's dialog opens logistics through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity logistics = next(5000);
        assertEquals(LogisticInfoActivity.class, logistics.getClass());
        assertEquals("ZK24050001", logistics.getIntent().getStringExtra("orderNumber"));
    }

    @Test
    public void logisticsListsRecordsNewestFirstAndUnknownOrderShowsNoMatch() {
        AppDriver.login("13800000001", "123456");
        // Launching directly still needs the login above, which leaves the cached user the screen
        // relies on.
        Activity a = launch(intent(LogisticInfoActivity.class, "orderNumber", "ZK24050003"));
        ListView view = a.findViewById(R.id.listView);
        assertTrue(waitFor(() -> view.getAdapter() != null, 5000));
        // Two records for ZK24050003; the location at index 0 belongs to the newest.
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("114.93,25.83", ((Map<?, ?>) view.getAdapter().getItem(0)).get("vclocation"));

        Activity unknown = launch(intent(LogisticInfoActivity.class, "orderNumber", "ZK99999999"));
        // An unknown order shows the no-match text instead of a list.
        assertTrue(waitFor(() -> texts(unknown).contains("没有符合条件的订单"), 5000));
    }

    @Test
    public void detailsShowNineteenPropertiesAndUnknownOrderShowsNoMatch() {
        AppDriver.login("13800000001", "123456");
        Activity a = launch(intent(OrderDetailActivity.class, "orderNumber", "ZK24050005"));
        ListView view = a.findViewById(R.id.detail_list);
        assertTrue(waitFor(() -> view.getAdapter() != null, 5000));
        // Only some of the nineteen values are checked, and containsAll ignores their order.
        assertEquals(19, view.getAdapter().getCount());
        List<String> values = new ArrayList<>();
        for (int i = 0; i < 19; i++) values.add(String.valueOf(((Map<?, ?>) view.getAdapter().getItem(i)).get("value")));
        assertTrue(values.containsAll(Arrays.asList("ZK24050005", "周师傅", "已到达", "114.27,30.58")));

        Activity unknown = launch(intent(OrderDetailActivity.class, "orderNumber", "ZK99999999"));
        assertTrue(waitFor(() -> texts(unknown).contains("没有符合条件的订单"), 5000));
    }

    @Test
    public void orderStatusShowsGroupsWithNestedOrdersAndTapKeepsTheScreen() {
        AppDriver.login("13800000001", "123456");
        OrderStatusActivity a = (OrderStatusActivity) launch(intent(OrderStatusActivity.class));
        // The list's 8 entries show status, city and order numbers as visible texts.
        assertTrue(waitFor(() -> a.list.size() == 8, 5000));
        assertTrue(waitFor(() -> texts(a).containsAll(Arrays.asList("未提车", "南昌", "ZK24050001", "LTEST000000000001")), 2000));
        // Tapping a row does not close the screen.
        a.dataView.performItemClick(null, 1, 1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void pushClickRoutesByMessageType() {
        AppDriver.login("13800000001", "123456");
        // SplashActivity reads custom_content as push JSON and routes by msg_type.
        splash("{\"msg_type\":\"search_orders\"}");
        assertEquals(OrderStatusActivity.class, next(5000).getClass());

        // A detail message opens the order list filtered to its order_no.
        splash("{\"msg_type\":\"search_order_detail\",\"order_no\":\"ZK24050004\"}");
        OrderListActivity list = (OrderListActivity) next(5000);
        assertTrue(waitFor(() -> list.list.size() > 0, 5000));
        assertEquals(Arrays.asList("ZK24050004"), column(list.list, "orderNumber"));

        // An unknown type shows a toast and starts no screen.
        splash("{\"msg_type\":\"news\"}");
        assertEquals("不支持的推送消息类型", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsListsShowRowsOfTheirStatusAndRowOpensDetails() {
        AppDriver.login("13800000001", "123456");
        // Each statistics screen is launched with its status code, province and customer number,
        // and lists only its own orders.
        OrderListBaseActivity zt = statistics(OrderListZtActivity.class, "ZT", "", "");
        assertEquals(Arrays.asList("ZK24050003", "ZK24050004"), column(zt.getList(), "OrderNo"));
        assertEquals(Arrays.asList("ZK24050002"), column(statistics(OrderListWlcActivity.class, "WLC", "", "").getList(), "OrderNo"));
        assertEquals(Arrays.asList("ZK24050006"), column(statistics(OrderListDdwdhActivity.class, "DDWDH", "湖南", "D002").getList(), "OrderNo"));

        ((PullToRefreshListView) zt.findViewById(R.id.list_orders)).getRefreshableView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity details = next(5000);
        assertEquals(OrderDetailActivity.class, details.getClass());
        assertEquals("ZK24050003", details.getIntent().getStringExtra("orderNumber"));
    }

    @Test
    public void statisticsDateFilterClearAndColumnSortReverse() {
        AppDriver.login("13800000001", "123456");
        OrderListBaseActivity zt = statistics(OrderListZtActivity.class, "ZT", "", "");
        zt.findViewById(R.id.date_from).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so updateDate(2024, 4, 4) is shown as 2024-05-04.
        picker.updateDate(2024, 4, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText from = zt.findViewById(R.id.date_from);
        assertTrue(waitFor(() -> from.getText().toString().equals("2024-05-04"), 2000));
        // With the start date set, only ZK24050004 remains.
        assertEquals(Arrays.asList("ZK24050004"), reload(zt, R.id.button_search));

        // Clear empties the date and the next search returns both orders again.
        zt.findViewById(R.id.button_clear).performClick();
        assertEquals("", from.getText().toString());
        assertEquals(Arrays.asList("ZK24050003", "ZK24050004"), reload(zt, R.id.button_search));

        // The fifth header (index 4) sorts by city; the first click sorts ascending and shows ▲,
        // the second reverses and shows ▼.
        TextView city = (TextView) ((ViewGroup) zt.findViewById(R.id.columns_order_by)).getChildAt(4);
        assertEquals(Arrays.asList("ZK24050004", "ZK24050003"), reload(zt, city)); // 九江 before 赣州
        assertEquals("当前城市▲", city.getText().toString());
        assertEquals(Arrays.asList("ZK24050003", "ZK24050004"), reload(zt, city));
        assertEquals("当前城市▼", city.getText().toString());
    }

    @Test
    public void ratingTableScansAndSearchFilterByOrderVinAndStatus() {
        // The rating table loads its rows as soon as the screen opens.
        Activity menu = AppDriver.login("13800000001", "123456");
        menu.findViewById(R.id.action_order_rating).performClick();
        OrderRatingActivity rating = (OrderRatingActivity) next(5000);
        assertTrue(waitFor(() -> rating.getList().size() == 5, 5000));
        // Each row's DDWDH value is checked in row order.
        assertEquals(Arrays.asList("1", "0", "1", "0", "2"), column(rating.getList(), "DDWDH"));

        rating.findViewById(R.id.button_scan_order_number).performClick();
        scan(rating, "ZK24050006");
        rating.findViewById(R.id.button_scan_vin).performClick();
        // The VIN scan is cut to 17 characters, as the assertion shows.
        scan(rating, "LTEST000000000006XYZ");
        assertEquals("LTEST000000000006", ((TextView) rating.findViewById(R.id.edit_vin)).getText().toString());
        rating.findViewById(R.id.button_search).performClick();
        ListView table = rating.findViewById(R.id.list_ratings);
        table.layout(0, 0, table.getWidth(), table.getHeight() + 1); // a layout pass before the reply comes
        // Searching by the scanned order and VIN still gives 5 rows, with different DDWDH values.
        assertTrue(waitFor(() -> rating.getList().size() == 5, 5000));
        assertEquals(Arrays.asList("0", "0", "1", "0", "1"), column(rating.getList(), "DDWDH"));

        ((Spinner) rating.findViewById(R.id.spinner_flag)).setSelection(3); // 未到货
        // The chosen flag is sent with the search; the last row's DDWDH becomes 0.
        rating.findViewById(R.id.button_search).performClick();
        assertTrue(waitFor(() -> rating.getList().size() == 5, 5000));
        assertEquals("0", column(rating.getList(), "DDWDH").get(4));
    }

    @Test
    public void pullDownAfterFailedLoadThenPullUpLoadsTheSecondPage() throws Exception {
        // The default server is stopped before its replacement starts.
        driver.close();
        // The seed path is set only while the new driver starts its server, and cleared in finally
        // so later tests get the default seed.
        System.setProperty("stubserver.seed", bigSeed());
        try {
            driver = new AppDriver();
        } finally {
            System.clearProperty("stubserver.seed");
        }
        AppDriver.login("13800000001", "123456");
        // Starting and stopping a server gives a URL with no listener.
        BackendServer dead = BackendServer.start(0);
        dead.stop();
        // Each row holds the Intent, the list view id, the rows after a pull-down and the rows
        // after a pull-up: the list and status screens grow from 15 to 30, the statistics screen
        // from 30 to all 31 orders in transit.
        Object[][] screens = {{intent(OrderListActivity.class), R.id.refresh_view_id, 15, 30},
                {intent(OrderStatusActivity.class), R.id.refresh_view_id, 15, 30},
                {intent(OrderListZtActivity.class, "status", "ZT", "province", "", "customerNo", ""), R.id.list_orders, 30, 31}};
        for (Object[] s : screens) {
            Config.INSTANCE.setApiUrl(dead.url());
            Activity a = launch((Intent) s[0]);
            int id = (Integer) s[1];
            // The first load fails and shows an error code; the URL is then set back before
            // pulling down.
            assertTrue(waitFor(() -> String.join("", texts(a)).contains("错误代码"), 5000));
            Config.INSTANCE.setApiUrl(driver.server.url());
            pull(a, id, false);
            assertTrue(waitFor(() -> rows(a, id) == (Integer) s[2], 5000));
            pull(a, id, true);
            // This wait is not asserted, so that the assertEquals below can name the screen when
            // the count is wrong.
            waitFor(() -> rows(a, id) == (Integer) s[3], 3000);
            assertEquals(a.getClass().getSimpleName(), s[3], rows(a, id));
        }
    }

    @Test
    public void pullDownWhileRowsShowKeepsTheListConsistent() throws Exception {
        AppDriver.login("13800000001", "123456");
        // Each row pairs a screen's Intent with the id of its pull-to-refresh list.
        Object[][] screens = {{intent(OrderListActivity.class), R.id.refresh_view_id}, {intent(OrderStatusActivity.class), R.id.refresh_view_id},
                {intent(OrderListZtActivity.class, "status", "ZT", "province", "", "customerNo", ""), R.id.list_orders}};
        for (Object[] s : screens) {
            Activity a = launch((Intent) s[0]);
            int id = (Integer) s[1];
            // Rows must already show before the pull-down, so the reload replaces a filled list.
            assertTrue(waitFor(() -> rows(a, id) > 0, 5000));
            pull(a, id, false);
            ListView view = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
            view.layout(0, 0, view.getWidth(), view.getHeight() + 1); // a layout pass before the reply comes
            // The list must still have rows after the reload that follows the layout pass.
            assertTrue(waitFor(() -> rows(a, id) > 0, 5000));
        }
    }

    @Test
    public void malformedRepliesShowAnErrorOrSkipTheRow() throws Exception {
        AppDriver.login("13800000001", "123456");
        // A Result holding one null makes the list screen report code 110, while the statistics
        // screen skips the row and shows its no-match text.
        HttpServer http = AppDriver.answering("{\"resStatus\":1,\"Code\":1,\"Result\":[null]}", new ArrayList<>());
        try {
            Config.INSTANCE.setApiUrl(AppDriver.url(http));
            Activity list = launch(intent(OrderListActivity.class));
            assertTrue(waitFor(() -> texts(list).stream().anyMatch(t -> t.endsWith("(错误代码: 110)")), 5000));
            Activity statistics = launch(intent(OrderListZtActivity.class, "status", "ZT", "province", "", "customerNo", ""));
            assertTrue(waitFor(() -> texts(statistics).contains(statistics.getString(R.string.msg_no_match_orders)), 5000));
        } finally {
            // Stopped with no delay in finally, even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void serverErrorShowsItsMessageWithTheScreensErrorCode() {
        AppDriver.login("13800000001", "123456");
        // Logging out on the server ends the session while the app still holds its user, so every
        // screen gets the session error.
        RemoteHelper.httpInvoke(driver.server.url() + "api/UserLogOut?vcmobile=13800000001", "GET");
        String msg = "会话已失效，请重新登录";
        // One end per screen in expectTexts order; the statistics and rating screens use
        // full-width parentheses.
        expectTexts(msg + " (错误代码: 114)", msg + "（错误代码：2）", msg + " (错误代码: 133)", msg + " (错误代码: 123)",
                msg + "（错误代码：172）", msg + " (错误代码: 114)");
    }

    @Test
    public void failedRequestShowsNetworkErrorDialogAndErrorCode() {
        AppDriver.login("13800000001", "123456");
        BackendServer dead = BackendServer.start(0);
        dead.stop();
        // Every screen opened after this goes to the stopped server.
        Config.INSTANCE.setApiUrl(dead.url());
        // Same order as above; with no server, only the list and status screens put a message
        // before the code.
        expectTexts("未知错误 (错误代码: 112)", "（错误代码：1）", "(错误代码: 131)", "(错误代码: 121)",
                "（错误代码：171）", "(错误代码: 112)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The last screen's failure leaves a network-error dialog as the latest one.
        assertEquals("网络连接错误", shadowOf(dialog).getTitle().toString());
    }

    // region helpers

    /** Opens the six look-up screens in turn; each must show the text that ends with its expected end. */
    private static void expectTexts(String... ends) {
        // The order of these Intents fixes the order of the expected ends.
        Intent[] screens = {intent(OrderListActivity.class), intent(OrderListZtActivity.class, "status", "ZT", "province", "", "customerNo", ""),
                intent(LogisticInfoActivity.class, "orderNumber", "ZK24050003"), intent(OrderDetailActivity.class, "orderNumber", "ZK24050003"),
                intent(OrderRatingActivity.class), intent(OrderStatusActivity.class)};
        for (int i = 0; i < screens.length; i++) {
            Activity a = launch(screens[i]);
            String end = ends[i];
            // The failure message names the screen and the expected end.
            assertTrue(a.getClass().getSimpleName() + ": " + end,
                    waitFor(() -> texts(a).stream().anyMatch(t -> t.endsWith(end)), 5000));
        }
    }

    /** Answers the scanner the activity started, as the scanner would. */
    private static void scan(Activity a, String code) {
        // Takes the start-for-result the scan button made and answers it with a one-element
        // scan_result array.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("scan_result", new String[]{code}));
    }

    private static Intent intent(Class<?> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras come as key, value pairs, so an even count is expected.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    private static void splash(String customContent) {
        // setup() runs onCreate, where the push content is handled.
        Robolectric.buildActivity(SplashActivity.class, intent(SplashActivity.class, "custom_content", customContent)).setup();
    }

    private static OrderListBaseActivity statistics(Class<?> cls, String status, String province, String customerNo) {
        // Waits until rows arrive, so callers can read getList() at once.
        OrderListBaseActivity a = (OrderListBaseActivity) launch(intent(cls, "status", status, "province", province, "customerNo", customerNo));
        assertTrue(waitFor(() -> a.getList().size() > 0, 5000));
        return a;
    }

    /** Clicks the view (Search or a column header) and returns the order numbers of the reloaded list. */
    private static List<String> reload(OrderListBaseActivity a, Object view) {
        (view instanceof Integer ? a.findViewById((Integer) view) : (View) view).performClick();
        // The reload is awaited by the list becoming non-empty again.
        assertTrue(waitFor(() -> a.getList().size() > 0, 5000));
        return column(a.getList(), "OrderNo");
    }

    private static List<String> column(List<? extends Map<String, ?>> rows, String key) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a missing key into the text null instead of throwing.
        for (Map<String, ?> row : rows) out.add(String.valueOf(row.get(key)));
        return out;
    }

    private static int rows(Activity a, int id) {
        ListView view = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
        // Header and footer rows are subtracted so only data rows count; with no adapter yet, the
        // count is 0.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    /** The list's pull gesture ends in its refresh listener; call it as the gesture would. */
    @SuppressWarnings("unchecked")
    private static void pull(Activity a, int id, boolean up) throws Exception {
        PullToRefreshListView view = a.findViewById(id);
        // The listener is held in a private field of PullToRefreshBase, so it is read by
        // reflection.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(view);
        // Calls the same method the gesture would end in, without simulating touches.
        if (up) listener.onPullUpToRefresh(view); else listener.onPullDownToRefresh(view);
    }

    /** The seed plus 29 more in-transit orders, each in its own city: 37 orders, 37 status groups, 31 in transit. */
    private static String bigSeed() throws Exception {
        // A relative path, so the test must run from the module directory.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        JSONArray orders = seed.getJSONArray("orders");
        // The third order (index 2) is the template; i from 10 to 38 gives 29 copies with
        // two-digit suffixes, keeping order numbers at 10 and VINs at 17 characters.
        JSONObject model = orders.getJSONObject(2);
        for (int i = 10; i < 39; i++) {
            orders.put(new JSONObject(model.toString()).put("vcorderno", "ZK240599" + i)
                    .put("vcplinth", "LTEST0000000099" + i).put("currentcity", "城市" + i));
        }
        // A temp file is used because the server reads its seed from a path.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    // endregion
}
