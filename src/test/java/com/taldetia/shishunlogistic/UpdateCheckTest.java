/*
 * Checks the version-update prompt against a stub server. It covers no prompt for the installed
 * version, a prompt naming a newer one, cancel hiding it for the day, no cancel when the update is
 * forced, and how downloads end. serve rewrites the latestVersion entry of stubs/server/seed.json
 * into a temp file, points the stubserver.seed property at it and only then creates the AppDriver.
 * loginPrompt and prompt wait for a showing support AlertDialog and return null when none shows in
 * time, so tests can assert that no prompt appears. Two tests skip the seed and set the API URL
 * directly, one to a listener that never answers and one to a freed port.
 */
package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import com.taldetia.core.App;
import com.taldetia.core.Config;
import com.taldetia.core.UpdateVersion;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private AppDriver driver;

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the seed path is cleared to keep it out of later
        // tests; driver is null when a test closed it early or never created it.
        System.clearProperty("stubserver.seed");
        if (driver != null) driver.close();
    }

    /** Starts the server with the seed's latest version replaced. */
    private void serve(String version, boolean forced) throws Exception {
        // Resolved against the working directory, so the seed is found only when the tests run
        // where stubs/server exists.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        seed.put("latestVersion", new JSONObject().put("version", version).put("forced", forced));
        Path file = Files.createTempFile("seed", ".json");
        // The temp copy is removed when the JVM exits, not at the end of the test.
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", file.toString());
        driver = new AppDriver();
    }

    /** The update prompt once it shows on a new login screen; null when none shows in time. */
    private static android.support.v7.app.AlertDialog loginPrompt(long millis) {
        Robolectric.buildActivity(LoginActivity.class).setup();
        return prompt(millis);
    }

    private static android.support.v7.app.AlertDialog prompt(long millis) {
        // The waitFor result is ignored; the dialog is checked again below, so a timeout gives
        // null instead of failing.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), millis);
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof android.support.v7.app.AlertDialog && latest.isShowing() ? (android.support.v7.app.AlertDialog) latest : null;
    }

    @Test
    public void sameVersionShowsNoPrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Serving the installed versionName makes the server's latest version equal the app's own,
        // so after login no prompt may appear within 1500 ms.
        serve(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, false);
        assertEquals(MainMenuActivity.class, AppDriver.login("13800000001", "123456").getClass());
        assertNull(prompt(1500));
    }

    @Test
    public void newerVersionPromptsAndCancelHidesItForTheDay() throws Exception {
        serve("9.9", false);
        android.support.v7.app.AlertDialog dialog = loginPrompt(5000);
        assertEquals("发现新版本 V 9.9", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel on a non-forced prompt; a second login screen then must show no prompt, as the
        // cancel holds for the day.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> !dialog.isShowing(), 2000));
        assertNull(loginPrompt(1500));
    }

    @Test
    public void forcedUpdateOffersNoCancel() throws Exception {
        serve("9.9", true);
        android.support.v7.app.AlertDialog dialog = loginPrompt(5000);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Forced: the positive button stays visible while the negative one is hidden or gone.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void downloadDeletesApkOfAnotherSignature() throws Exception {
        serve("9.9", false);
        // Accepting starts the download, tracked by a ProgressDialog that closes when it ends.
        loginPrompt(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 2000));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.waitFor(() -> !progress.isShowing(), 5000));
        // The progress must end at the full length of that text, 28 ASCII characters and so 28
        // bytes, so the whole file was received; yet it must not be left in external storage, and
        // no activity may be started for it.
        assertEquals("APK stand-in of version 9.9\n".length(), progress.getProgress());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sswl.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void checkDuringDownloadShowsNoSecondPrompt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // the download hangs there
            // The answered update entry points its url at the silent port, so accepting the prompt
            // starts a download that gets no reply while the socket stays open.
            HttpServer http = AppDriver.answering("{\"resStatus\":1,\"resData\":[{\"updateflag\":1,\"version\":\"9.9\",\"url\":\"http://127.0.0.1:"
                    + silent.getLocalPort() + "/sswl.apk\"}]}", new ArrayList<>());
            // The app's API calls go to this local server for the rest of the test.
            Config.INSTANCE.setApiUrl(AppDriver.url(http));
            App.Companion.setCancelUpdateVersionTag(); // the screen itself checks no more today
            // An explicit checker on a fresh login screen, downloading to sswl.apk, so
            // checkVersion can be called twice on the same object.
            UpdateVersion update = new UpdateVersion(Robolectric.buildActivity(LoginActivity.class).setup().get(), "", "AndroidManifest.xml", "sswl.apk");
            update.checkVersion();
            prompt(5000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 2000));
            // A second check while the first download still hangs must open no further prompt
            // within 1500 ms.
            update.checkVersion();
            assertNull(prompt(1500));
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    @Test
    public void failedDownloadClosesProgressWithMessage() throws Exception {
        serve("9.9", false);
        File apk = new File(Environment.getExternalStorageDirectory(), "sswl.apk");
        assertTrue(apk.mkdirs()); // storage can't take the file, then the network is gone
        // Attempt 0 fails on the directory standing at the apk path. Attempt 1 closes the driver
        // after the prompt shows, so the download finds no server. In both cases the progress
        // dialog must close and a toast must appear.
        for (int attempt = 0; attempt < 2; attempt++) {
            ShadowToast.reset();
            android.support.v7.app.AlertDialog prompt = loginPrompt(5000);
            if (attempt == 1) {
                driver.close();
                // Nulled so tearDown does not close it a second time.
                driver = null;
            }
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 2000));
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.waitFor(() -> !progress.isShowing(), 5000));
            assertNotNull(ShadowToast.getLatestToast());
            // Removes the empty directory, so attempt 1 fails only on the network.
            apk.delete();
        }
    }

    @Test
    public void unreachableServerShowsNetworkErrorWithReload() throws Exception {
        driver = new AppDriver();
        // The port is bound and then freed when this block ends, so nothing listens there and
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            Config.INSTANCE.setApiUrl("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        // A stored session is written before the splash starts; with it, the splash must end in a
        // network error dialog rather than at login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_info", "{\"phone\":\"13800000001\",\"sessionId\":\"s\"}").commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polled for up to 8000 ms, longer than elsewhere, to leave time for the failed
        // connection.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.NetworkConnectionError), shadowOf(error).getTitle().toString());
        Button reload = error.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(splash.getString(R.string.Reload), reload.getText().toString());
        reload.performClick();
        // Reload must lead to a new splash screen within 2000 ms.
        assertEquals(SplashActivity.class, AppDriver.next(2000).getClass());
    }
}
