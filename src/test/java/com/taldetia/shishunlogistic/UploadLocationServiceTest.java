/*
 * Tests the scheduled location upload. autoSchedule sets a repeating alarm from the stored orders,
 * and firing it starts UploadLocationService. A simulated GPS fix is then sent as one scan per
 * auto-upload order, and each order that gets through receives a last-update time. Each test
 * grants fine location and logs in first, then checks the scans recorded by the driver's stub
 * server. fire replays the intent saved in the alarm's PendingIntent, fix feeds a location to the
 * shadow LocationManager, and the service must stop itself once done.
 */
package com.taldetia.shishunlogistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import com.taldetia.database.OrdersDb;
import com.taldetia.models.OrderInfo;
import com.taldetia.models.OrderType;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UploadLocationServiceTest {
    private AppDriver driver;
    /**
     * Robolectric's application, used for permissions, the orders database and the alarm and
     * location services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        driver = new AppDriver();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver.login("13800000001", "123456"); // the uploads go with the user's session
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void firedScheduleUploadsTheLocationOfAutoUploadOrdersAndStampsThem() {
        save(order("ZK24050001", OrderType.ZeroKm, true, 3600), order("ZK24050002", OrderType.Manual, true, 7200),
                order("ZK24050003", OrderType.ZeroKm, false, 0));
        UploadLocationService.Companion.autoSchedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Orders 1 and 2 auto-upload every 3600 s and 7200 s; the larger, 7200 s, becomes 7200_000
        // ms. Order 3 is not auto-upload and has no say.
        assertEquals(7200_000L, alarm.getIntervalMs()); // the longest interval of the auto-upload orders

        UploadLocationService service = fire(alarm);
        // The fix comes after the service has started, so the service must be waiting for a
        // location.
        fix(116.0, 29.7);
        assertTrue(AppDriver.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        Map<String, JSONObject> scans = new HashMap<>();
        // Scans are keyed by order number, so a size of 2 also means two distinct orders were
        // sent.
        for (JSONObject scan : driver.server.scans()) scans.put(scan.optString("vcorderno"), scan);
        assertEquals(2, scans.size());
        for (String no : new String[] {"ZK24050001", "ZK24050002"}) {
            assertEquals("在途", scans.get(no).optString("bscantag"));
            // vcx carries the longitude, 116.0 from the fix.
            assertTrue(scans.get(no).optString("vcx").startsWith("116.0"));
            assertNotNull(OrdersDb.INSTANCE.get(app, no).getLastUpdateTime());
        }
        // Not auto-upload, so neither sent nor stamped.
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24050003").getLastUpdateTime());
    }

    @Test
    public void rejectedUploadIsNotStampedAndNoAutoUploadOrderStopsTheSchedule() {
        save(order("ZK24050001", OrderType.ZeroKm, true, 3600), order("ZK24059999", OrderType.ZeroKm, true, 3600),
                order("ZK24059998", OrderType.Manual, true, 3600));
        UploadLocationService.Companion.autoSchedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        UploadLocationService service = fire(alarm);
        fix(116.0, 29.7);
        assertTrue(AppDriver.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        // Of the three orders only ZK24050001 is recorded as a scan; the auto-upload ZK24059999
        // gets no stamp, and neither does the Manual ZK24059998.
        assertEquals(1, driver.server.scans().size());
        assertNotNull(OrdersDb.INSTANCE.get(app, "ZK24050001").getLastUpdateTime());
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24059999").getLastUpdateTime());
        assertNull(OrdersDb.INSTANCE.get(app, "ZK24059998").getLastUpdateTime());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the fix fails: nothing is sent
        fire(alarm);
        // The wait's result is ignored: it gives a second scan 1500 ms to appear, and the count
        // must still be one.
        AppDriver.waitFor(() -> driver.server.scans().size() > 1, 1500);
        assertEquals(1, driver.server.scans().size());

        // With no order left for auto-upload, autoSchedule must leave no alarm scheduled.
        OrdersDb.INSTANCE.stopUpdateLocation(app);
        UploadLocationService.Companion.autoSchedule(app);
        assertNull(alarms().getNextScheduledAlarm());
    }

    /**
     * updateInterval is in seconds, as the 7200 s to 7200_000 ms check above shows.
     */
    private static OrderInfo order(String no, OrderType type, boolean auto, int seconds) {
        OrderInfo order = new OrderInfo(no, type);
        order.setAutoUpdateLocation(auto);
        order.setUpdateInterval(seconds);
        return order;
    }

    private void save(OrderInfo... orders) {
        OrdersDb.INSTANCE.save(app, orders);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts the service as the alarm's PendingIntent would. */
    private static UploadLocationService fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        // create, then startCommand with flags 0 and start id 1, the lifecycle a real start would
        // run.
        return Robolectric.buildService(UploadLocationService.class, start).create().startCommand(0, 1).get();
    }

    /**
     * Longitude first, then latitude; accuracy 10 m plus wall time and elapsed realtime set to
     * now, so the fix is complete and current.
     */
    private void fix(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }
}
