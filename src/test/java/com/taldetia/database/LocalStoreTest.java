package com.taldetia.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.taldetia.models.OrderInfo;
import com.taldetia.models.OrderStatus;
import com.taldetia.models.OrderType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final OrdersDb db = OrdersDb.INSTANCE;

    private static String[] numbers(OrderInfo[] orders) {
        return Arrays.stream(orders).map(OrderInfo::getNumber).toArray(String[]::new);
    }

    /** Numbers starting with M are hand-delivered orders, the others zero-km; interval i * 1000 s. */
    private OrderInfo[] store(String... numbers) {
        OrderInfo[] orders = new OrderInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            orders[i] = new OrderInfo(numbers[i], numbers[i].startsWith("M") ? OrderType.Manual : OrderType.ZeroKm);
            orders[i].setUpdateInterval(i * 1000);
        }
        db.save(context, Arrays.asList(orders));
        return orders;
    }

    @Test
    public void saveInsertsUpperCasedAndUpdatesByNumber() {
        store("zk1");
        OrderInfo again = new OrderInfo("ZK1", OrderType.ZeroKm);
        again.setStatus(OrderStatus.Arrived);
        again.setLongitude(2.5);
        again.setAutoUpdateLocation(true);
        db.save(context, new OrderInfo[] {again, new OrderInfo("", OrderType.ZeroKm)});

        assertEquals(1, db.getCount(context));
        OrderInfo stored = db.get(context, "ZK1");
        assertEquals(OrderStatus.Arrived, stored.getStatus());
        assertEquals(2.5, stored.getLongitude(), 0);
        assertTrue(stored.getAutoUpdateLocation());
    }

    @Test
    public void countsAndListsByType() {
        store("A", "B", "M1");
        assertEquals(3, db.getCount(context));
        assertEquals(2, db.getCount(context, OrderType.ZeroKm));
        assertArrayEquals(new String[] {"A", "B"}, numbers(db.getList(context, OrderType.ZeroKm)));
        assertArrayEquals(new String[] {"M1"}, numbers(db.getList(context, OrderType.Manual)));
        assertEquals(3, db.getList(context).length);
    }

    @Test
    public void notContainedNumbersOfAType() {
        store("A", "B", "C", "M1");
        assertArrayEquals(new String[] {"B", "C"}, db.getNotContains(context, OrderType.ZeroKm, new String[] {"A", "X"}));
        assertArrayEquals(new String[] {"A", "B", "C"}, db.getNotContains(context, OrderType.ZeroKm, new String[0]));
    }

    @Test
    public void removals() {
        store("A", "B", "C", "D", "E", "M1", "M2");
        db.remove(context, "A");
        db.remove(context, Arrays.asList("B", "C"));
        db.remove(context, new String[] {"D", "M1"});
        assertArrayEquals(new String[] {"E", "M2"}, numbers(db.getList(context)));
        db.clear(context, OrderType.Manual);
        assertArrayEquals(new String[] {"E"}, numbers(db.getList(context)));
    }

    @Test
    public void uploadFlagsSelectOrdersAndInterval() {
        store("A", "B", "C", "D");
        db.setUpdateLocation(context, Arrays.asList("A", "B", "C"), true);
        assertArrayEquals(new String[] {"A", "B", "C"}, numbers(db.takeUploadLocationOrders(context)));
        assertEquals(Integer.valueOf(2000), db.anyUpdateOrder(context));
        db.stopUpdateLocation(context);
        assertEquals(0, db.takeUploadLocationOrders(context).length);
        assertNull(db.anyUpdateOrder(context));
    }

    @Test
    public void updateTimesAndLatestTime() throws Exception {
        OrderInfo[] orders = store("A", "B");
        assertNull(orders[0].getLastUpdateTimeObject());
        assertNull(db.getLastUpdateTime(context));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date later = format.parse("2024-05-04 09:30:15");
        db.updateTime(context, "B", later);
        db.updateTime(context, "A", format.parse("2024-05-03 08:00:00"));
        assertEquals("2024-05-03 08:00:00", db.get(context, "A").getLastUpdateTime());
        assertEquals(later, db.getLastUpdateTime(context));
    }

    @Test
    public void unitTestRunsClean() {
        db.unitTest(context);
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OrdersDb.UnitTest")) logs.add(item.msg);
        assertTrue(logs.toString(), logs.stream().noneMatch(m -> m.startsWith("Exception")));
        assertEquals(Arrays.asList("Count: 4", "Count: 3", "Count: 2", "Count: 0"),
                Arrays.asList(logs.stream().filter(m -> m.startsWith("Count: ")).toArray()));
        assertTrue(logs.contains("Not Contains 0171438332, 787787897897, 1222342314 Orders: L18002461, 0171435120"));
    }

    @Test
    public void optionsSetGetSeveralAndRemove() {
        DbOptions options = DbOptions.INSTANCE;
        options.setValue(context, "a", "1");
        options.setValue(context, "a", "2");
        Map<String, Object> items = new HashMap<>();
        items.put("b", 3);
        items.put("c", null);
        options.setValues(context, items);
        assertEquals("2", options.getValue(context, "a"));
        assertNull(options.getValue(context, "x"));
        items.put("a", "2");
        items.put("b", "3");
        items.put("x", null);
        assertEquals(items, options.getValues(context, new String[] {"a", "b", "c", "x"}));

        options.remove(context, "a");
        options.remove(context, new String[] {"b", "c"});
        assertEquals(Arrays.asList(null, null, null), new ArrayList<>(options.getValues(context, new String[] {"a", "b", "c"}).values()));
    }
}
