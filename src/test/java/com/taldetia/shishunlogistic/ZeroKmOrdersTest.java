/*
 * Robolectric tests that drive the zero-km orders screen and the scan-result screen through their
 * views, then check what reached the driver's server, the toasts and dialogs shown, the orders
 * kept in OrdersDb and the alarms scheduled. A test seeds OrdersDb, logs in through AppDriver,
 * gives a GPS position with fix, fills the code box and clicks buttons. Child screens (scanner,
 * picker, camera) are not run by themselves: started launches the next intent a screen started for
 * a result, and answer feeds the finished child's result back to its parent. A new AppDriver is
 * made for each test in setUp and closed in tearDown.
 */
package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.taldetia.core.Config;
import com.taldetia.core.ListCheckMethod;
import com.taldetia.database.OrdersDb;
import com.taldetia.models.OrderInfo;
import com.taldetia.models.OrderType;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZeroKmOrdersTest {
    private AppDriver driver;
    /**
     * Robolectric's application for the running test; OrdersDb, system services, files and granted
     * permissions all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void transitSendsOrdersWithPhotoStoresThemAndSchedulesUploads() throws Exception {
        // ZK24050005 starts in the package and is typed again below, so the test can see that
        // sending takes it out of the package.
        OrdersDb.INSTANCE.save(app, new OrderInfo("ZK24050005", OrderType.ZeroKm));
        Activity screen = open("13800000001", "123456");
        fix(115.89, 28.68);
        // The leading space, lower case and blank lines must all be dropped for the amount to read
        // 2: " zk24050001" becomes ZK24050001, and the two empty lines count for nothing.
        type(screen, " zk24050001\nZK24050005\n\n");
        assertEquals("2", text(screen, R.id.label_amount));
        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTab(1);
        takePhoto(screen);
        screen.findViewById(R.id.button_transit).performClick();

        // Sending runs asynchronously, so the test polls for up to 5 s for the one scan and the
        // emptied code box instead of asserting right after the click.
        assertTrue(AppDriver.waitFor(() -> driver.server.scans().size() == 1 && "".equals(text(screen, R.id.edit_code)), 5000));
        // One scan request covers both typed orders: it is keyed by the first one, while the toast
        // counts 2.
        JSONObject scan = driver.server.scans().get(0);
        assertEquals("ZK24050001", scan.getString("vcorderno"));
        assertEquals("在途", scan.getString("bscantag"));
        // Only the first six characters are compared, so any further digits the screen writes
        // after 115.89 do not matter.
        assertEquals("115.89", scan.getString("vcx").substring(0, 6));
        assertEquals(1, scan.getJSONArray("photos").length());
        assertEquals("在途扫描成功，共 2 单", ShadowToast.getTextOfLatestToast());
        // Only the leading order is kept, now with automatic location updates every 7200 s;
        // ZK24050005 is removed from the package.
        OrderInfo stored = OrdersDb.INSTANCE.get(app, "ZK24050001");
        assertTrue(stored.getAutoUpdateLocation());
        assertEquals(7200, stored.getUpdateInterval());
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24050005"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats at the stored interval in milliseconds: 7200 s × 1000 = 7,200,000 ms.
        assertEquals(7200_000L, alarm.getIntervalMs());
    }

    @Test
    public void arrivalScanGoesThroughScanResultAndSendsReachWithPhoto() throws Exception {
        OrdersDb.INSTANCE.save(app, new OrderInfo("ZK24050002", OrderType.ZeroKm));
        Activity screen = open("13800000001", "123456");
        fix(114.3, 30.6);
        type(screen, "ZK24050004");
        screen.findViewById(R.id.button_arrive).performClick();
        // CaptureActivity in stubs drops the repeated ZK24050003, so the result screen lists two
        // orders.
        Activity result = scan(screen, "ZK24050002\nZK24050003\nZK24050003");
        assertEquals("ZK24050002\nZK24050003", ((TextView) result.findViewById(R.id.edit_orders)).getText().toString());
        takePhoto(result);
        result.findViewById(R.id.button_ok).performClick();
        answer(screen, result);

        // The test expects two scans, one per order confirmed on the result screen. The order
        // typed in the code box is not among them.
        assertTrue(AppDriver.waitFor(() -> driver.server.scans().size() == 2, 5000));
        for (JSONObject scan : driver.server.scans()) {
            assertEquals("到达", scan.optString("bscantag"));
            assertEquals(1, scan.getJSONArray("photos").length());
        }
        assertTrue(AppDriver.waitFor(() -> "".equals(text(screen, R.id.edit_code)), 2000));
        // An arrival scan takes the order out of the package.
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24050002"));
    }

    @Test
    public void arrivalRescanAndManualInputReopenTheRightScreens() {
        Activity screen = open("13800000001", "123456");
        screen.findViewById(R.id.button_arrive).performClick();
        Activity result = scan(screen, "ZK24050002");
        result.findViewById(R.id.button_scan_again).performClick();
        // Scan-again finishes the result screen, and the parent answers by starting the scanner
        // again.
        answer(screen, result);
        Activity scanner = started(screen);
        assertEquals("com.google.zxing.client.android.CaptureActivity", scanner.getClass().getName());
        // Index 3 exists only because the screen asked for allow_manual_input. The children are
        // title, codes box, OK and the manual button, which finishes with RESULT_CANCELED and
        // manual_input = true.
        standInView(scanner, 3).performClick(); // manual input
        answer(screen, scanner);
        Activity empty = started(screen);
        assertEquals(ScanResultActivity.class, empty.getClass());
        assertEquals("", ((TextView) empty.findViewById(R.id.edit_orders)).getText().toString());
    }

    @Test
    public void scannedNumbersAreAppendedUpToTheOrderLimit() {
        Activity screen = open("13800000001", "123456");
        StringBuilder typed = new StringBuilder();
        // With the limit of 50 that the toasts below name, this adds X1..X48. With ZK24050001 that
        // makes 49 orders, leaving one free slot.
        for (int i = 1; i < Config.INSTANCE.getOrderMaxSize() - 1; i++) typed.append("X").append(i).append('\n');
        type(screen, typed + "ZK24050001");
        screen.findViewById(R.id.button_scan).performClick();
        Activity scanner = started(screen);
        // The screen passes only the free slot count to the scanner, so only ZK24050002 of the two
        // codes comes back, and the box reaches exactly 50.
        assertEquals(1, scanner.getIntent().getIntExtra("stack_max", 0));
        scannerText(scanner, "ZK24050002\nZK24050003");
        answer(screen, scanner);
        assertEquals(String.valueOf(Config.INSTANCE.getOrderMaxSize()), text(screen, R.id.label_amount));
        assertTrue(text(screen, R.id.edit_code).endsWith("\nZK24050001\nZK24050002"));

        screen.findViewById(R.id.button_scan).performClick();
        // At the limit, the scan button shows a toast instead of starting the scanner.
        assertFalse(startedForResult(screen));
        assertEquals("最多只能扫描 50 个订单", ShadowToast.getTextOfLatestToast());
        // 48 + 3 = 51 orders typed, one over the limit, so transit is refused before any location
        // is taken.
        type(screen, typed + "ZK24050001\nZK24050002\nZK24050003");
        screen.findViewById(R.id.button_transit).performClick();
        assertEquals("输入的订单不能超过 50 个", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageOverTheLimitIsClearedOnConfirmBeforeSending() {
        List<OrderInfo> stored = new java.util.ArrayList<>();
        // X1..X49, 49 stored orders, so adding the two typed ones would pass the limit of 50.
        for (int i = 1; i < Config.INSTANCE.getOrderMaxSize(); i++) stored.add(new OrderInfo("X" + i, OrderType.ZeroKm));
        OrdersDb.INSTANCE.save(app, stored);
        Activity screen = open("13800000001", "123456");
        fix(115.0, 28.0);
        type(screen, "ZK24050001\nZK24050002");
        screen.findViewById(R.id.button_transit).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("订单数超出上限", shadowOf(dialog).getTitle().toString());
        // Nothing is sent while the over-limit dialog is waiting for an answer.
        assertTrue(driver.server.scans().isEmpty());
        confirm(dialog);
        // Confirming clears the old package. Only the two typed orders remain stored, which is why
        // X1 is gone and two scans arrive.
        assertTrue(AppDriver.waitFor(() -> OrdersDb.INSTANCE.getCount(app, OrderType.ZeroKm) == 2, 5000));
        assertNull(OrdersDb.INSTANCE.get(app, "X1"));
        assertEquals(2, driver.server.scans().size());
    }

    @Test
    public void extractAndClearPackageWithConfirmStopsTheSchedule() {
        Activity screen = open("13800000001", "123456");
        screen.findViewById(R.id.button_delete_pck).performClick();
        // With an empty package, the delete button gives a toast instead of a dialog.
        assertEquals("订单包中没有订单", ShadowToast.getTextOfLatestToast());
        OrderInfo auto = new OrderInfo("ZK24050001", OrderType.ZeroKm);
        auto.setAutoUpdateLocation(true);
        auto.setUpdateInterval(3600);
        // ZK24050003 is a Manual order, so it must be left out of extracting and clearing, which
        // act only on ZeroKm orders.
        OrdersDb.INSTANCE.save(app, new OrderInfo[] {auto, new OrderInfo("ZK24050002", OrderType.ZeroKm), new OrderInfo("ZK24050003", OrderType.Manual)});
        // The schedule is set up because one stored order has automatic updates on.
        UploadLocationService.Companion.autoSchedule(app);
        assertNotNull(alarms().getNextScheduledAlarm());

        screen.findViewById(R.id.button_extract).performClick();
        assertEquals("ZK24050001\nZK24050002", text(screen, R.id.edit_code));
        assertEquals("2", text(screen, R.id.label_amount));
        screen.findViewById(R.id.button_delete_pck).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("订单包中有 2 个订单，确定全部清空吗？", shadowOf(dialog).getMessage().toString());
        // Confirming removes only the ZeroKm orders, empties the code box and cancels the upload
        // alarm.
        confirm(dialog);
        assertEquals(0, OrdersDb.INSTANCE.getCount(app, OrderType.ZeroKm));
        assertNotNull(OrdersDb.INSTANCE.get(app, "ZK24050003"));
        assertEquals("", text(screen, R.id.edit_code));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void failedSendsKeepTheEntryAndThePackage() {
        OrdersDb.INSTANCE.save(app, new OrderInfo("ZK24050002", OrderType.ZeroKm));
        Activity screen = open("13800000001", "123456");
        type(screen, "ZK24050001");
        // No position has been given yet, so the first transit fails with the location toast and
        // the button is enabled again.
        screen.findViewById(R.id.button_transit).performClick();
        assertEquals("定位失败，请检查定位设置", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.button_transit).isEnabled());

        fix(115.0, 28.0);
        type(screen, "ZK24050001\nZK24059999");
        screen.findViewById(R.id.button_transit).performClick();
        // ZK24059999 is rejected after the request, so the test waits for that toast. Then it
        // checks that nothing was sent, the box still holds the input, the typed order was not
        // stored and the package is unchanged.
        assertTrue(AppDriver.waitFor(() -> "单号不存在: ZK24059999".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.server.scans().isEmpty());
        assertEquals("ZK24050001\nZK24059999", text(screen, R.id.edit_code));
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24050001"));
        assertNotNull(OrdersDb.INSTANCE.get(app, "ZK24050002"));
        assertTrue(screen.findViewById(R.id.button_transit).isEnabled());
    }

    @Test
    public void userWithoutCarrierKindCannotScan() {
        // The second account is refused scanning with the carrier-only toast. The screen is
        // launched directly rather than through the menu.
        AppDriver.login("13800000002", "abc888");
        Activity screen = AppDriver.launch(new Intent(app, ZeroKmOrdersActivity.class));
        screen.findViewById(R.id.button_scan).performClick();
        assertEquals("此功能仅限承运商使用", ShadowToast.getTextOfLatestToast());
        assertFalse(startedForResult(screen));
    }

    @Test
    public void scanResultOkNeedsOrdersAndInContainsModeOnlyPackagedOnes() {
        AppDriver.login("13800000001", "123456");
        OrdersDb.INSTANCE.save(app, new OrderInfo[] {new OrderInfo("ZK24050001", OrderType.ZeroKm), new OrderInfo("ZK24050002", OrderType.ZeroKm)});
        Activity result = AppDriver.launch(new Intent(app, ScanResultActivity.class)
                .putExtra("check_by_store", ListCheckMethod.Contains).putExtra("orders", new String[] {"ZK24050001", "ZK24050009", "ZK24050008"}));
        result.findViewById(R.id.button_ok).performClick();
        // In Contains mode, every order not in the package is named, in the order given.
        assertEquals("以下订单不在订单包中：ZK24050009,ZK24050008", ShadowToast.getTextOfLatestToast());
        ((TextView) result.findViewById(R.id.edit_orders)).setText(" \n\n");
        result.findViewById(R.id.button_ok).performClick();
        assertEquals("请输入订单号", ShadowToast.getTextOfLatestToast());
        assertFalse(result.isFinishing());
        ((TextView) result.findViewById(R.id.edit_orders)).setText("ZK24050001\n\n");
        result.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertArrayEquals(new String[] {"ZK24050001"}, shadowOf(result).getResultIntent().getStringArrayExtra("orders"));
    }

    @Test
    public void scanResultPhotoFromLibraryIsDeletedOnConfirm() throws Exception {
        AppDriver.login("13800000001", "123456");
        File picture = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "car.jpg");
        // A 16×16 jpg in the app's external pictures folder, which the picker in stubs lists.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Activity result = AppDriver.launch(new Intent(app, ScanResultActivity.class)
                .putExtra("check_by_store", ListCheckMethod.None).putExtra("orders", new String[] {"ZK24050001"}));
        result.findViewById(R.id.txtTabPhoto).performClick();
        result.findViewById(R.id.imgPhotoAdd).performClick();
        // Item 1 of the photo menu opens the picker, while item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity picker = started(result);
        // The picker's layout holds the list at index 0 and the confirm button at index 1.
        // Clicking position 0 ticks the first listed file.
        ListView list = (ListView) standInView(picker, 0);
        list.performItemClick(null, 0, 0);
        standInView(picker, 1).performClick();
        answer(result, picker);
        assertEquals(View.VISIBLE, result.findViewById(R.id.imgPhotoDel).getVisibility());

        result.findViewById(R.id.imgPhotoDel).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, result.findViewById(R.id.imgPhotoDel).getVisibility());
        result.findViewById(R.id.button_ok).performClick();
        // Once the picked photo is deleted, confirming returns no uri extra.
        assertNull(shadowOf(result).getResultIntent().getParcelableExtra("uri"));
    }

    @Test
    public void scanResultKeepsTheCameraPhotoWhenRecreatedMeanwhile() throws Exception {
        AppDriver.login("13800000001", "123456");
        ActivityController<ScanResultActivity> controller = Robolectric.buildActivity(ScanResultActivity.class,
                new Intent(app, ScanResultActivity.class).putExtra("check_by_store", ListCheckMethod.None)).setup();
        // The screen is recreated after the camera starts and before it answers. The result goes
        // to the new instance, so the pending photo must survive recreation for the delete icon to
        // show.
        takePhoto(controller.get(), () -> controller.recreate().get());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.imgPhotoDel).getVisibility());
    }

    // ---- helpers

    private Activity open(String phone, String password) {
        // Granting fine location makes the AMapLocationClient in stubs deliver simulated positions
        // instead of its failed result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity menu = AppDriver.login(phone, password);
        menu.findViewById(R.id.action_zero_km_orders).performClick();
        return AppDriver.next(2000);
    }

    /**
     * Shared by all calls, even across tests, so each simulated position is 10 s newer than the
     * last one. The first call stamps now + 10 s and elapsed realtime + 10,000,000,000 ns.
     */
    private static long fixTime = 0;

    private void fix(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis() + (fixTime += 10_000));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixTime * 1_000_000);
        // The shadow LocationManager passes this position to GPS_PROVIDER listeners, which is
        // where the AMapLocationClient in stubs listens.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppDriver.waitFor(() -> true, 0);
    }

    private static void type(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.edit_code)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The activity the screen started for a result, created and resumed. */
    private static Activity started(Activity parent) {
        // getNextStartedActivityForResult takes the entry off the queue, so each child is launched
        // once, in the order it was started.
        return AppDriver.launch(shadowOf(parent).getNextStartedActivityForResult().intent);
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void answer(Activity parent, Activity child) {
        // The child must already have finished, since its result code and data are only final
        // then.
        assertTrue(child.isFinishing());
        // receiveResult finds the request code by the intent the child was launched with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Whether the screen's latest start asked for a result (scanner, camera, picker). */
    private static boolean startedForResult(Activity screen) {
        // Peeking leaves the entry for started. A plain startActivity is recorded with request
        // code -1, so only real for-result starts count.
        ShadowActivity.IntentForResult last = shadowOf(screen).peekNextStartedActivityForResult();
        return last != null && last.requestCode >= 0;
    }

    private static void confirm(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of a stand-in screen (scanner, picker), which has no ids, by its place in the layout. */
    private static View standInView(Activity standIn, int index) {
        // The screens in stubs set one LinearLayout as content and give no ids, so index picks the
        // nth child in the order it was added.
        return ((ViewGroup) ((ViewGroup) standIn.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static void scannerText(Activity scanner, String codes) {
        ((TextView) standInView(scanner, 1)).setText(codes);
        standInView(scanner, 2).performClick();
    }

    /** Works the scanner stand-in with the codes and returns the scan-result screen opened next. */
    private static Activity scan(Activity screen, String codes) {
        Activity scanner = started(screen);
        scannerText(scanner, codes);
        answer(screen, scanner);
        // After the scanner's result, the screen starts the scan-result screen for a result, and
        // this returns it.
        return started(screen);
    }

    private void takePhoto(Activity screen) throws Exception {
        takePhoto(screen, () -> screen);
    }

    /** Opens the photo menu, picks the camera and answers the capture as Android's camera would, to the screen then shown. */
    private void takePhoto(Activity screen, Supplier<Activity> shown) throws Exception {
        screen.findViewById(R.id.imgPhotoAdd).performClick();
        // Item 0 of the photo menu is the camera, which must be asked for with
        // ACTION_IMAGE_CAPTURE and an output Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written to the screen's output Uri first, as a camera app would, so the
        // screen finds a file when the result arrives.
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", os);
        }
        // shown is read only now, so a recreation done by the supplier happens before the result
        // is delivered. Camera results carry no data Intent.
        shadowOf(shown.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }
}
