/*
 * Drives the hand-delivered order screen, the PDI inspection form and the photo preview through
 * clicks under Robolectric, with each test logging in afresh against the BackendServer that a new
 * AppDriver starts. The helpers at the bottom feed in what a device would supply. fix simulates a
 * GPS location. answer hands a result back to the activity the screen started for a result.
 * capture and pick go through the add-photo menu before answering the camera or picker. Assertions
 * read the server's recorded scans and PDI records, the screen's views, the latest dialogs and
 * toasts, and the scheduled alarms.
 */
package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Hand-delivered orders, PDI inspection and the photo preview, run against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FieldJobsTest {
    /**
     * Replaced in every setUp so each test has its own server and freshly reset static state.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        // Constructing the driver starts the server, points Config at it and clears the cached
        // login user, so it must run before open() logs in.
        driver = new AppDriver();
        // Granted before any screen starts, so the location fixes that fix() simulates are not
        // blocked by a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the server is stopped either way.
        driver.close();
    }

    // region hand-delivered orders

    @Test
    public void handDeliveredOrderGoesOnTheWayAndUnbinds() {
        // Each open() logs in again, which works because the constructor cleared the cached user.
        Activity screen = open(R.id.action_people_send_orders);
        // The fix comes before the confirm; the next test shows that a send without a fix is
        // refused.
        fix();
        // The scan button starts a scanner for a result, and answer returns a one-element
        // scan_result array to it, as the scanner would.
        screen.findViewById(R.id.button_scan).performClick();
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("scan_result", new String[]{"ZK24050001"}));
        confirm(screen, R.id.button_on_the_way);
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.order_info).getVisibility() == View.VISIBLE, 5000));

        // The first recorded scan carries order number, status tag and location as
        // longitude,latitude, matching the 115.89, 28.68 fix.
        JSONObject scan = driver.server.scans().get(0);
        assertEquals("ZK24050001 在途 115.89,28.68", scan.optString("vcorderno") + " " + scan.optString("bscantag") + " " + scan.optString("vclocation"));
        // The interval shown as 2 matches the repeating alarm's interval of 2 * 3600 * 1000 =
        // 7,200,000 ms.
        assertEquals("2", text(screen, R.id.value_upload_interval));
        assertEquals("在途", text(screen, R.id.value_order_status));
        // Only the timestamp's shape is checked, since its value depends on the clock at upload
        // time.
        assertTrue(text(screen, R.id.value_lat_upload_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // While an order is bound, its number can no longer be edited.
        assertFalse(screen.findViewById(R.id.edit_order_or_vin).isEnabled());
        assertEquals(1, alarms().size());
        assertEquals(2 * 3600 * 1000L, alarms().get(0).getIntervalMs());

        // Unbinding undoes each effect of binding: the field is cleared and editable again, the
        // details are hidden and the alarm is cancelled.
        confirm(screen, R.id.button_unbinding);
        assertEquals("", text(screen, R.id.edit_order_or_vin));
        assertTrue(screen.findViewById(R.id.edit_order_or_vin).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.order_info).getVisibility());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void handDeliveredSendNeedsNumberFixAndKnownOrder() {
        // The guards fire in order: empty number, nothing bound, missing location, then an order
        // the server does not know.
        Activity screen = open(R.id.action_people_send_orders);
        // With the field empty, both buttons are refused by toast before any dialog or request.
        screen.findViewById(R.id.button_on_the_way).performClick();
        assertEquals("请输入订单号或车架号", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.button_unbinding).performClick();
        assertEquals("没有可解绑的订单", ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.edit_order_or_vin)).setText("ZK24050001");
        // No fix has been simulated yet in this test, so the confirm ends in a dialog message and
        // the server records no scan.
        confirm(screen, R.id.button_arrival);
        assertEquals("无效的位置信息", message());
        assertTrue(driver.server.scans().isEmpty());

        // Once a fix exists, the unknown order reaches the server; its reply message is shown and
        // the screen stays unbound.
        fix();
        ((TextView) screen.findViewById(R.id.edit_order_or_vin)).setText("ZK99999999");
        confirm(screen, R.id.button_on_the_way);
        assertTrue(AppDriver.waitFor(() -> "订单不存在: ZK99999999".equals(message()), 5000));
        assertEquals(View.GONE, screen.findViewById(R.id.order_info).getVisibility());
        assertTrue(screen.findViewById(R.id.edit_order_or_vin).isEnabled());
    }

    @Test
    public void handDeliveredArrivalBindsWithoutScheduleAndArrivedOrderUnbinds() {
        Activity screen = open(R.id.action_people_send_orders);
        fix();
        ((TextView) screen.findViewById(R.id.edit_order_or_vin)).setText("ZK24050005"); // arrived before
        // The server already has this order as arrived, so the app unbinds it at once and clears
        // the field instead of showing details.
        confirm(screen, R.id.button_arrival);
        assertTrue(AppDriver.waitFor(() -> "订单已到达，已解除绑定".equals(message()), 5000));
        assertEquals("", text(screen, R.id.edit_order_or_vin));
        assertEquals(View.GONE, screen.findViewById(R.id.order_info).getVisibility());

        ((TextView) screen.findViewById(R.id.edit_order_or_vin)).setText("LTEST000000000002");
        // A first arrival, entered by VIN, binds and shows details, but schedules no upload alarm,
        // unlike the on-the-way case.
        confirm(screen, R.id.button_arrival);
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.order_info).getVisibility() == View.VISIBLE, 5000));
        assertEquals("LTEST000000000002 到达", text(screen, R.id.edit_order_or_vin) + " " + text(screen, R.id.value_order_status));
        // After arrival the arrival button is disabled, while unbinding stays possible.
        assertFalse(screen.findViewById(R.id.button_arrival).isEnabled());
        assertTrue(screen.findViewById(R.id.button_unbinding).isEnabled());
        assertTrue(alarms().isEmpty());
    }

    // endregion

    // region PDI

    @Test
    public void pdiFormUploadsWithPhotosAndClears() throws Exception {
        Activity screen = open(R.id.action_pdi_tracking);
        screen.findViewById(R.id.button_scan_order).performClick();
        // A VIN is scanned, yet the stored record holds order number ZK24050003, so the VIN is
        // mapped to its order before it is stored.
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("scan_result", new String[]{"LTEST000000000003"}));
        ((Spinner) screen.findViewById(R.id.spinner_check_result)).setSelection(2);
        ((TextView) screen.findViewById(R.id.text_desc)).setText("左前门划痕");
        // One camera shot plus one library pick gives the two photos counted here and sent in the
        // record's photos array.
        capture(screen);
        pick(screen, library(screen, 1));
        assertEquals(2, photos(screen).getAdapter().getItemCount());

        screen.findViewById(R.id.button_upload).performClick();
        // Waits for both the stored record and the result dialog, because the record can reach the
        // server before the app shows its dialog.
        assertTrue(AppDriver.waitFor(() -> !driver.server.pdiRecords().isEmpty() && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 5000));
        // Spinner position 2 arrives as vccheck 3, and the photos array holds both pictures.
        JSONObject record = driver.server.pdiRecords().get(0);
        assertEquals("ZK24050003 3 左前门划痕 2", record.optString("vcorderno") + " " + record.optString("vccheck") + " "
                + record.optString("vcdescribe") + " " + record.getJSONArray("photos").length());
        android.support.v7.app.AlertDialog done = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the success dialog resets the form: order and text empty, spinner at position
        // 0, no photos.
        done.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", text(screen, R.id.text_order_no) + text(screen, R.id.text_desc));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinner_check_result)).getSelectedItemPosition());
        assertEquals(0, photos(screen).getAdapter().getItemCount());
    }

    @Test
    public void pdiFormChecksAndFailedUploadsKeepTheForm() throws Exception {
        // The client-side checks each stop with their own toast before any request is sent.
        Activity screen = open(R.id.action_pdi_tracking);
        View upload = screen.findViewById(R.id.button_upload);
        upload.performClick();
        assertEquals("请输入订单号或车架号", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.button_scan_order).performClick();
        answer(screen, Activity.RESULT_OK, new Intent().putExtra("scan_result", new String[]{"ZK99999999-1234567"}));
        assertEquals("ZK99999999-123456", text(screen, R.id.text_order_no)); // at most a VIN's 17 characters
        ((TextView) screen.findViewById(R.id.text_desc)).setText("  ");
        upload.performClick();
        assertEquals("问题描述不能少于 5 个字", ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.text_desc)).setText("划痕");
        upload.performClick();
        assertEquals("请至少上传一张照片", ShadowToast.getTextOfLatestToast());

        pick(screen, library(screen, 1));
        upload.performClick();
        // The button is disabled while the upload runs and enabled again when it ends, which is
        // what the wait keys on.
        assertFalse(upload.isEnabled());
        assertTrue(AppDriver.waitFor(() -> upload.isEnabled(), 5000));
        android.support.v7.app.AlertDialog failed = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The server's rejection names the 17-character number, and after dismissal the form keeps
        // number, text and photo.
        assertEquals("订单不存在: ZK99999999-123456", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("ZK99999999-123456 划痕 1", text(screen, R.id.text_order_no) + " " + text(screen, R.id.text_desc)
                + " " + photos(screen).getAdapter().getItemCount());

        // A ServerSocket bound to port 0 and then closed leaves a port that was free a moment ago
        // and now has no listener, so the next upload cannot connect.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        com.taldetia.core.Config.INSTANCE.setApiUrl("http://127.0.0.1:" + closedPort + "/");
        upload.performClick();
        assertTrue(AppDriver.waitFor(() -> upload.isEnabled(), 5000));
        // After a connection failure the button label is restored, the toast begins with [0], and
        // the running server records nothing.
        assertEquals("提交", ((TextView) upload).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[0]"));
        assertTrue(driver.server.pdiRecords().isEmpty());
    }

    @Test
    public void pdiPhotosStopAtEightPreviewAndRemoveOnlyWhatWasCaptured() throws Exception {
        Activity screen = open(R.id.action_pdi_tracking);
        // Opening the camera makes an output file behind the Uri; a cancelled capture must delete
        // it again.
        addPhoto(screen, "拍照");
        Intent cancelled = shadowOf(screen).getNextStartedActivityForResult().intent;
        File unused = captured(screen, cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(screen).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertFalse(unused.exists());
        Uri shot = capture(screen);
        File photo = captured(screen, shot);
        // After one camera shot, the picker is started with room for 7 more, so the cap is 8
        // photos in total.
        List<File> picked = library(screen, 8);
        assertEquals(7, pick(screen, picked).getIntExtra("max_select_count", 0));
        RecyclerView grid = photos(screen);
        assertEquals(8, grid.getAdapter().getItemCount());
        // At 8 photos the add button opens no menu, so the latest alert dialog is still the same
        // object.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.button_add_photo).performClick();
        idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // the eighth was the last: no menu

        // View holders exist only after a layout pass, so the looper is idled until position 0 is
        // bound.
        assertTrue(AppDriver.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null, 2000));
        // Position 0 holds the camera shot, added first, so the preview receives its Uri as a
        // string.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image).performClick();
        Intent preview = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PreviewPhotoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(shot.toString(), preview.getStringExtra(PreviewPhotoActivity.IMAGE_URI));

        // A negative answer keeps the photo and a positive one removes it.
        remove(grid, Dialog.BUTTON_NEGATIVE);
        assertEquals(8, grid.getAdapter().getItemCount());
        remove(grid, Dialog.BUTTON_POSITIVE);
        assertEquals(7, grid.getAdapter().getItemCount());
        // The removed camera shot's file is deleted, while the next removal, a library pick,
        // leaves its file in place because the app did not create it.
        assertFalse(photo.exists());
        remove(grid, Dialog.BUTTON_POSITIVE);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertTrue(picked.get(0).exists());
    }

    // endregion

    // region photo preview

    @Test
    public void previewShowsPhotoAndTapClosesWithOk() throws IOException {
        // Library files work here with the Application as context, since only a pictures folder is
        // needed.
        File file = library(RuntimeEnvironment.getApplication(), 1).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPhotoActivity.class)
                .putExtra(PreviewPhotoActivity.IMAGE_URI, Uri.fromFile(file).toString());
        Activity preview = AppDriver.launch(intent);
        ImageView image = preview.findViewById(R.id.iv_image);
        // A non-null drawable shows that the JPEG behind the Uri was decoded and set.
        assertNotNull(image.getDrawable());
        // A tap on the image finishes the preview with RESULT_OK.
        image.performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    // endregion

    // region helpers

    /** Logs in as the manager (menus 1002, 1004) and opens a screen from the main menu. */
    private static Activity open(int button) {
        // login returns the main menu, and next() then returns the screen that the menu button
        // starts.
        Activity menu = AppDriver.login("13800000003", "pdi2024");
        menu.findViewById(button).performClick();
        return AppDriver.next(5000);
    }

    private static void fix() {
        // Accuracy, wall time and elapsed-realtime nanos are all set, so the fix reads as current
        // by either clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(115.89);
        location.setLatitude(28.68);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // With a zero time-out, waitFor still idles the main looper for 100 ms once, delivering
        // the location callbacks before the caller goes on.
        AppDriver.waitFor(() -> true, 0);
    }

    /** Answers the activity the screen started for a result; returns the Intent it had started. */
    private static Intent answer(Activity screen, int resultCode, Intent data) {
        // Each call takes one pending start-for-result off the shadow's queue, so the caller must
        // have just triggered exactly that start.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(started, resultCode, data);
        return started;
    }

    /** Clicks the button, then OK in the confirm dialog it shows. */
    private static void confirm(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // The dialog is found as the latest alert dialog, so it must be the one this click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks queued by the confirm, so the screen's updates are visible to
        // the next assertion.
        idle();
    }

    private static void idle() {
        // Runs only tasks already due and does not move the clock on, unlike waitFor.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the message of the latest alert dialog, whichever screen step opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The file behind a Uri the app made for the camera. */
    private static File captured(Activity screen, Uri uri) {
        // Finds the file by the Uri's last segment in the app's external pictures folder, so it
        // relies on the camera file sitting directly in that folder.
        return new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
    }

    /** Taps the first photo's remove button and answers its confirm dialog. */
    private static void remove(RecyclerView grid, int button) {
        // Holders are rebuilt after each removal, so every call waits again and then targets the
        // current first photo.
        AppDriver.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null, 2000);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_close).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling applies the adapter change before the item count is read.
        idle();
    }

    private static String text(Activity screen, int id) {
        // Works for any TextView, including EditTexts.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<ScheduledAlarm> alarms() {
        // Only alarms still scheduled are listed, so a cancelled alarm no longer appears.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static RecyclerView photos(Activity screen) {
        // Its adapter's item count is the number of photos on the form.
        return screen.findViewById(R.id.list_photos);
    }

    private static void jpeg(OutputStream out) throws IOException {
        // The try takes ownership of the given stream, content-resolver streams from capture
        // included, and closes it once the 40x30 JPEG is written.
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
    }

    /** Picture files as a user's library holds them, in the app's external pictures folder. */
    private static List<File> library(android.content.Context context, int count) throws IOException {
        // Files are named lib_0.jpg upward, so a later call overwrites files of the same index.
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "lib_" + i + ".jpg");
            // Creates the pictures folder the first time it is needed.
            file.getParentFile().mkdirs();
            jpeg(new FileOutputStream(file));
            files.add(file);
        }
        return files;
    }

    /** Chooses the add-photo menu entry with the given title. */
    private static void addPhoto(Activity screen, String title) {
        // The add button opens a menu dialog; idling first lets it be shown.
        screen.findViewById(R.id.button_add_photo).performClick();
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        // Entries are matched by title; if none matches, nothing is clicked and the caller's next
        // start-for-result lookup finds nothing.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) shadowOf(menu).clickOnItem(i);
        }
        idle();
    }

    /** Takes a photo as the camera would: writes a JPEG to the Uri the app gave, then answers OK. */
    private static Uri capture(Activity screen) throws IOException {
        // The app must ask for an image capture with an output Uri; the assertion catches any
        // other action.
        addPhoto(screen, "拍照");
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri uri = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written before the OK result, so the file already holds an image when the
        // activity handles the result.
        jpeg(screen.getContentResolver().openOutputStream(uri));
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
        return uri;
    }

    /** Picks the files in the image picker; returns the Intent that started it. */
    private static Intent pick(Activity screen, List<File> files) {
        // Paths go back as a string list under select_result, the extra the picker's result
        // carries.
        addPhoto(screen, "从相册选择");
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getAbsolutePath());
        return answer(screen, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
    }

    // endregion
}
