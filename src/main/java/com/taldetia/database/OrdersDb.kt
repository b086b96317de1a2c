/*
 * Stores and reads orders in the Orders table of the SQLite database that DbHelper opens, turning
 * each row into an OrderInfo and each OrderInfo back into a row. Every public method opens its own
 * DbHelper database, runs one query or a short run of statements, and closes it through use, so no
 * connection or cursor is shared between calls. Writes go through the private save, which inserts
 * or updates one row per order. Reads share getOrderInfo to map the current cursor row. The
 * lastUpdateTime text written by updateTime is what getLastUpdateTime later takes the maximum of
 * and parses, and the autoUpdateLocation flag set by save, setUpdateLocation and
 * stopUpdateLocation selects the rows that takeUploadLocationOrders and anyUpdateOrder read.
 */
package com.taldetia.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.taldetia.core.toInt
import com.taldetia.models.OrderInfo
import com.taldetia.models.OrderStatus
import com.taldetia.models.OrderType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own; each call builds a new DbHelper from the context it is given.
 */
object OrdersDb {

    /**
     * Reads the row the cursor currently points at, so callers must have moved it onto a row
     * first. Type and status are stored as enum names, and valueOf throws if the text matches no
     * constant.
     */
    private fun getOrderInfo(c: Cursor): OrderInfo {
        val info = OrderInfo(c.getString("number"), OrderType.valueOf(c.getString("type")))
        info.status = OrderStatus.valueOf(c.getString(c.getColumnIndex("status")))
        info.latitude = c.getDouble("latitude")
        info.longitude = c.getDouble("longitude")
        // The flag is stored as an integer, and any value above zero reads as true.
        info.autoUpdateLocation = c.getInt("autoUpdateLocation") > 0
        // The column may hold NULL, so it is read with the nullable getter and stays null on the
        // object.
        info.lastUpdateTime = c.getStringNullable("lastUpdateTime")
        info.updateInterval = c.getInt("updateInterval")

        return info
    }

    fun getCount(context: Context): Int {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select count(*) from Orders", null).use {
                if (it.moveToNext()) {
                    // Returning from inside use still closes the cursor and the database, because
                    // use closes in a finally block.
                    return it.getInt(0)
                }
            }
        }
        return 0
    }

    /**
     * Filters on the stored enum name, e.g. OrderType.Manual matches rows with type 'Manual'.
     */
    fun getCount(context: Context, type: OrderType): Int {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select count(*) from Orders where type=?", arrayOf(type.name)).use {
                if (it.moveToNext()) {
                    return it.getInt(0)
                }
            }
        }
        return 0
    }

    /**
     * Matches the number exactly; save stores numbers upper-cased, so a lower-case argument finds
     * no row and yields null.
     */
    fun get(context: Context, number: String): OrderInfo? {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select * from Orders where number=?", arrayOf(number)).use {
                if (it.moveToNext()) {
                    return getOrderInfo(it)
                }
            }
        }
        return null
    }

    // Order numbers are stored upper-cased; existing rows are updated, new ones inserted
    private fun save(db: SQLiteDatabase, orders: Iterable<OrderInfo>) {
        // Each order costs one SELECT and then one UPDATE or INSERT on the same open database, so
        // an order repeated in the input updates the row its earlier copy inserted.
        for (order in orders) {
            // The !! throws on a null number, and a number that is empty is skipped rather than
            // stored.
            val number = order.number!!.uppercase(Locale.ROOT)
            if (number.isEmpty()) continue
            db.rawQuery("Select number from Orders where number=?", arrayOf(number)).use {
                if (it.moveToNext()) {
                    // The update leaves number as it is and overwrites every other column,
                    // including lastUpdateTime with NULL when the object has none.
                    val updateValues = ContentValues()
                    updateValues.put("type", order.type.name)
                    updateValues.put("status", order.status.name)
                    updateValues.put("latitude", order.latitude)
                    updateValues.put("longitude", order.longitude)
                    updateValues.put("autoUpdateLocation", order.autoUpdateLocation.toInt())
                    updateValues.put("updateInterval", order.updateInterval)
                    updateValues.put("lastUpdateTime", order.lastUpdateTime)
                    db.update("Orders", updateValues, "number=?", arrayOf(number))
                } else {
                    val insertValues = ContentValues()
                    insertValues.put("number", number)
                    insertValues.put("type", order.type.name)
                    insertValues.put("status", order.status.name)
                    insertValues.put("latitude", order.latitude)
                    insertValues.put("longitude", order.longitude)
                    insertValues.put("autoUpdateLocation", order.autoUpdateLocation.toInt())
                    insertValues.put("updateInterval", order.updateInterval)
                    insertValues.put("lastUpdateTime", order.lastUpdateTime)
                    db.insert("Orders", null, insertValues)
                }
                it.close()
            }
        }
    }

    fun save(context: Context, order: OrderInfo) {
        // Wraps the single order in an array so it takes the same path as a batch.
        save(context, arrayOf(order));
    }

    fun save(context: Context, orders: List<OrderInfo>) {
        // An empty list returns without opening the database.
        if (orders.any()) {
            DbHelper(context).writableDatabase.use { db ->
                save(db, orders)
            }
        }
    }

    fun save(context: Context, orders: Array<OrderInfo>) {
        if (orders.any()) {
            DbHelper(context).writableDatabase.use { db ->
                save(db, orders.asIterable())
            }
        }
    }

    /**
     * Returns every row in cursor order; an empty table gives an empty array, not null.
     */
    fun getList(context: Context): Array<OrderInfo> {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select * from Orders", null).use {
                val list = mutableListOf<OrderInfo>()
                while (it.moveToNext()) {
                    list.add(getOrderInfo(it))
                }
                return list.toTypedArray()
            }
        }
    }

    fun getList(context: Context, type: OrderType): Array<OrderInfo> {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select * from Orders where type=?", arrayOf(type.name)).use {
                val list = mutableListOf<OrderInfo>()
                while (it.moveToNext()) {
                    list.add(getOrderInfo(it))
                }
                return list.toTypedArray()
            }
        }
    }

    /**
     * Only rows whose autoUpdateLocation equals exactly 1 are returned.
     */
    fun takeUploadLocationOrders(context: Context): Array<OrderInfo> {
        DbHelper(context).readableDatabase.use { db ->
            db.rawQuery("Select * from Orders where autoUpdateLocation=1", null).use {
                val list = mutableListOf<OrderInfo>()
                while (it.moveToNext()) {
                    list.add(getOrderInfo(it))
                }
                return list.toTypedArray()
            }
        }
    }

    /**
     * Returns the numbers of stored rows of the given type that are absent from orders, e.g.
     * stored ZeroKm numbers A, B, C with orders [A, X] give [B, C]; numbers in orders that are not
     * stored have no effect.
     */
    fun getNotContains(
        context: Context,
        type: OrderType,
        orders: Array<String>
    ): Array<String> {
        DbHelper(context).readableDatabase.use { db ->
            val c = if (!orders.any()) {
                db.rawQuery("Select * from Orders where type=?", arrayOf(type.name))
            } else {
                db.rawQuery(
                    "Select * from Orders where type=? and number not in (${orders.joinToString(",") { "?" }})",
                    arrayOf(type.name, *orders)
                )
            }
            c.use {
                val list = mutableListOf<String>()
                while (it.moveToNext()) {
                    list.add(it.getString("number"))
                }
                return list.toTypedArray()
            }
        }
    }

    /**
     * Deletes all rows of one type; rows of other types stay.
     */
    fun clear(context: Context, type: OrderType) {
        DbHelper(context).writableDatabase.use { db ->
            db.delete("Orders", "type=?", arrayOf(type.name))
        }
    }

    /**
     * Deletes by exact number, without upper-casing it first.
     */
    fun remove(context: Context, order: String) {
        DbHelper(context).writableDatabase.use { db ->
            db.delete("Orders", "number=?", arrayOf(order))
        }
    }

    /**
     * Deletes every listed number in one statement with one placeholder each. The empty check
     * returns before an 'in ()' clause is built. Numbers not in the table are ignored.
     */
    fun remove(context: Context, orders: List<String>) {
        if (orders.any()) {
            DbHelper(context).writableDatabase.use { db ->
                db.execSQL(
                    "Delete From Orders where number in (${orders.joinToString(",") { "?" }})",
                    orders.toTypedArray()
                )
            }
        }
    }

    fun remove(context: Context, orders: Array<String>) {
        if (orders.isNotEmpty()) {
            DbHelper(context).writableDatabase.use { db ->
                db.execSQL(
                    "Delete From Orders where number in (${orders.joinToString(",") { "?" }})",
                    orders
                )
            }
        }
    }

    /**
     * Writes the time as zero-padded 'yyyy-MM-dd HH:mm:ss' text in the US locale so the digits
     * stay ASCII. That fixed-width form sorts as text in time order, which getLastUpdateTime
     * relies on.
     */
    fun updateTime(context: Context, orderNo: String, time: Date) {
        DbHelper(context).writableDatabase.use { database ->
            val values = ContentValues()
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            values.put("lastUpdateTime", format.format(time))
            database.update("Orders", values, "number=?", arrayOf(orderNo))
        }
    }

    /**
     * Sets or clears the flag on every listed number in one UPDATE, with one placeholder per
     * number.
     */
    fun setUpdateLocation(context: Context, orders: List<String>, flag: Boolean) {
        DbHelper(context).writableDatabase.use { database ->
            val values = ContentValues()
            values.put("autoUpdateLocation", flag.toInt())
            database.update(
                "Orders",
                values,
                "number in (${orders.joinToString(",") { "?" }})",
                orders.toTypedArray()
            )
        }
    }

    /**
     * Returns the largest updateInterval among flagged rows with a positive interval, e.g.
     * intervals 30 and 60 on flagged rows give 60, while an unflagged row with 10 is ignored. The
     * aggregate always yields one row, which holds NULL when nothing matches, so the isNull check
     * returns null in that case.
     */
    fun anyUpdateOrder(context: Context): Int? {
        DbHelper(context).readableDatabase.use { db ->
            db.query(
                "Orders",
                arrayOf("max(updateInterval) as interval"),
                "autoUpdateLocation=1 and updateInterval>0",
                null, null, null, null
            ).use { c ->
                if (c.moveToNext() && !c.isNull(0)) {
                    return c.getInt(0)
                }
            }
        }
        return null
    }

    /**
     * Takes the text maximum of lastUpdateTime, which is the latest time because updateTime writes
     * a fixed-width format, and parses it back into a Date.
     */
    fun getLastUpdateTime(context: Context): Date? {
        DbHelper(context).readableDatabase.use { db ->
            db.query(
                "Orders",
                arrayOf("max(lastUpdateTime) as updateTime"),
                "lastUpdateTime is NOT NULL",
                null, null, null, null
            ).use { c ->
                if (c.moveToNext()) {
                    // When no row has a time the maximum is NULL; that case, like any unparsable
                    // text, ends in the catch and falls through to return null.
                    try {
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        return format.parse(c.getString(0))
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
        return null
    }

    /**
     * Clears the flag on every row where it is set, whatever positive value is stored.
     */
    fun stopUpdateLocation(context: Context) {
        DbHelper(context).writableDatabase.use { database ->
            val values = ContentValues()
            values.put("autoUpdateLocation", 0)
            database.update("Orders", values, "autoUpdateLocation>0", null)
        }
    }

    /**
     * Runs save, the counts and lists, getNotContains, both remove forms and clear against the
     * real table. It logs each result instead of asserting, and logs the message of any exception
     * raised.
     */
    fun unitTest(context: Context) {
        try {
            val prefix = "OrdersDb.UnitTest"
            Log.d(prefix, "[Start Test] --------------------")
            val order1 = OrderInfo("0171438332", OrderType.ZeroKm)
            order1.status = OrderStatus.New
            order1.longitude = 12.345
            order1.latitude = 23.456
            order1.autoUpdateLocation = false
            val order2 = OrderInfo("L18002461", OrderType.ZeroKm)
            order2.status = OrderStatus.Arrived
            order2.longitude = 512.345
            order2.latitude = 413.456
            order2.autoUpdateLocation = false
            val order3 = OrderInfo("0171435120", OrderType.ZeroKm)
            order3.status = OrderStatus.OnTheWay
            order3.longitude = 312.345
            order3.latitude = 213.456
            order3.autoUpdateLocation = false
            // order4 repeats order3's number, so saving the array updates that row instead of
            // adding one, and five inputs add at most four rows.
            val order4 = OrderInfo("0171435120", OrderType.ZeroKm)
            order4.status = OrderStatus.OnTheWay
            order4.longitude = 92.345
            order4.latitude = 83.456
            order4.autoUpdateLocation = false
            val order5 = OrderInfo("L17041680", OrderType.Manual)
            order5.status = OrderStatus.Arrived
            order5.longitude = 72.345
            order5.latitude = 63.456
            order5.autoUpdateLocation = false
            val orders = arrayOf(order1, order2, order3, order4, order5);
            Log.d(prefix, "Input Orders: ${orders.joinToString()}")
            Log.d(prefix, "[Save] --------------------")
            save(context, orders)
            Log.d(prefix, "Count: ${getCount(context)}")
            Log.d(prefix, "ZeroKm Orders: ${getList(context, OrderType.ZeroKm).joinToString()}")
            Log.d(prefix, "Manual Orders: ${getList(context, OrderType.Manual).joinToString()}")
            Log.d(prefix, "[getNotContains] --------------------")
            // Only the first of these numbers is among the ZeroKm orders saved here, so the result
            // should list the other saved ZeroKm numbers.
            val excepts = arrayOf("0171438332", "787787897897", "1222342314")
            val notContains = getNotContains(context, OrderType.ZeroKm, excepts)
            Log.d(prefix, "Not Contains ${excepts.joinToString()} Orders: ${notContains.joinToString()}")
            Log.d(prefix, "[Remove Single] --------------------")
            remove(context, order5.number!!)
            Log.d(prefix, "Count: ${getCount(context)}")
            Log.d(prefix, "[Remove Batch] --------------------")
            // order5 was already removed, so its number matches nothing and only order3's row is
            // deleted.
            remove(context, arrayOf(order3.number!!, order5.number!!))
            Log.d(prefix, "Count: ${getCount(context)}")
            Log.d(prefix, "ZeroKm Orders: ${getList(context, OrderType.ZeroKm).joinToString()}")
            Log.d(prefix, "Manual Orders: ${getList(context, OrderType.Manual).joinToString()}")
            Log.d(prefix, "[Clear] --------------------")
            // Clearing both types removes every row saved here, so the last count is zero unless
            // the table held rows of other types.
            clear(context, OrderType.ZeroKm)
            clear(context, OrderType.Manual)
            Log.d(prefix, "Count: ${getCount(context)}")
        } catch (ex: Exception) {
            Log.d("OrdersDb.UnitTest", "Exception: ${ex.message}")
        }
    }
}
