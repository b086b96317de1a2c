/*
 * Describes one tracked order: its number, type, status, optional coordinates and location
 * auto-update settings. The companion script defines the Orders table with one column per
 * property. The interval is stored in seconds and also exposed in hours; the last update time is
 * stored as a string and also exposed as a Date.
 */
package com.taldetia.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * equals, hashCode and copy cover only number and type; the properties declared in the body are
 * ignored by them.
 */
data class OrderInfo(var number : String, val type: OrderType = OrderType.ZeroKm) {
    var status : OrderStatus = OrderStatus.New
    var latitude : Double? = null
    var longitude : Double? = null
    var autoUpdateLocation: Boolean = false
    var lastUpdateTime: String? = null
    var updateInterval: Int = 0

    /**
     * Hours view of updateInterval: 5400 seconds reads as 1.5, and setting 0.25 stores 900,
     * rounded to the nearest second.
     */
    var updateIntervalHour: Double
        get() = updateInterval / 3600.0
        set(value) {
            updateInterval = (value * 60 * 60).roundToInt()
        }

    /**
     * Uses the device's default locale and time zone; a null lastUpdateTime reads as null.
     */
    var lastUpdateTimeObject: Date?
        get() = lastUpdateTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(it) }
        set(value)  {
            this.lastUpdateTime = value?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it) }
        }

    companion object {
        const val TABLE_NAME = "Orders"
        val createTableScript = """Create Table $TABLE_NAME(
            | number varchar(20) not null primary key,
            | type integer not null,
            | status integer not null,
            | latitude double(10, 5),
            | longitude double(10, 5),
            | autoUpdateLocation integer(1) not null,
            | lastUpdateTime varchar(20),
            | updateInterval integer not null)""".trimMargin()
    }
}
