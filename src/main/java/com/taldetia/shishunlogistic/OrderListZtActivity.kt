/*
 * Shows a paged list of orders in transit in eight columns, filtered by an optional date range.
 * onCreate builds the list, the five sort headers and the two date inputs through inherited setup
 * methods, then loads the first data. loadRowData maps each JSON record to a row keyed like
 * columnFields. moreQueryArgs sends the date range as OutNanChangeStartTime and
 * OutNanChangeEndTime; those names differ from the row key OutNanChangTime.
 */
package com.taldetia.shishunlogistic

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.handmark.pulltorefresh.library.PullToRefreshListView

import org.json.JSONObject

class OrderListZtActivity : OrderListBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list_zt)
        // This order must match columnViews below. Index 4, OutNanChangTime, pairs with
        // R.id.value_leave_city_time, and index 5, ZTDays, pairs with R.id.value_days_in_transit.
        val columnFields = arrayOf(
                "RN",
                "OrderNo",//运输单号
                "Vin",//底盘号
                "CarStyle",//车型
                "OutNanChangTime",//出南昌时间
                "ZTDays",
                "CurrentCity",//当前城市
                "TargetCity"//目的地
        )
        val columnViews = intArrayOf(
                R.id.value_index, R.id.value_order_number, R.id.value_vin, R.id.value_car_model,
                R.id.value_leave_city_time, R.id.value_days_in_transit,
                R.id.value_current_city, R.id.value_destination_city
        )
        val listView = findViewById<PullToRefreshListView>(R.id.list_orders)
        setupListView(listView, columnFields, columnViews, R.layout.list_order_zt)
        val headers = findViewById<LinearLayout>(R.id.columns_order_by)
        // These five sort names are bound to the columns_order_by header layout, unlike the three
        // used for the other order list.
        setupOrderColumns(headers,
                arrayOf("VCPLINTH", "VCCARSTYLENAME", "OUT", "TARGETCITY", "CURRENTCITY")
        )
        val dateFrom = findViewById<EditText>(R.id.date_from)
        setupDateInput(dateFrom)
        val dateTo = findViewById<EditText>(R.id.date_to)
        setupDateInput(dateTo)

        // pageIndex is reset to 0 before loadData, so each search starts again from the first page
        // index.
        findViewById<Button>(R.id.button_search).setOnClickListener {
            pageIndex = 0
            loadData()
        }
        // Clearing leaves the list unchanged until the next search, which then sends no date
        // arguments.
        findViewById<Button>(R.id.button_clear).setOnClickListener {
            findViewById<EditText>(R.id.date_from).setText(null)
            findViewById<EditText>(R.id.date_to).setText(null)
        }

        loadData()
    }

    /**
     * getString throws JSONException if any of the eight keys is missing. ZTDays and RN are kept
     * as strings, not numbers.
     */
    override fun loadRowData(json: JSONObject): HashMap<String, Any?> {
        val rowData = HashMap<String, Any?>()
        rowData["RN"] = json.getString("RN")
        rowData["OrderNo"] = json.getString("OrderNo")          // 运输单号
        rowData["Vin"] = json.getString("Vin")                  // 底盘号
        rowData["CarStyle"] = json.getString("CarStyle")        // 车型
        rowData["OutNanChangTime"] = json.getString("OutNanChangTime")// 出南昌时间
        rowData["ZTDays"] = json.getString("ZTDays")
        rowData["CurrentCity"] = json.getString("CurrentCity")  // 当前城市
        rowData["TargetCity"] = json.getString("TargetCity")    // 目的地
        return rowData
    }

    /**
     * Empty inputs add no argument. With only an end date set, just OutNanChangeEndTime is sent,
     * so the range is open at the start.
     */
    override fun moreQueryArgs(args: MutableMap<String, Any?>) {
        if (findViewById<EditText>(R.id.date_from).text.isNotEmpty()) {
            args["OutNanChangeStartTime"] = findViewById<EditText>(R.id.date_from).text.toString()
        }
        if (findViewById<EditText>(R.id.date_to).text.isNotEmpty()) {
            args["OutNanChangeEndTime"] = findViewById<EditText>(R.id.date_to).text.toString()
        }
    }

}
