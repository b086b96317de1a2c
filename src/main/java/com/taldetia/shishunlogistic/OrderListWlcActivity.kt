/*
 * Shows a paged list of orders in six columns, filtered by an optional date range. onCreate builds
 * the list, the sort headers and the two date inputs through inherited setup methods, then loads
 * the first data. loadRowData and moreQueryArgs override base hooks: the first turns one JSON
 * record into a map keyed like columnFields, and the second adds date filters read from the
 * inputs.
 */
package com.taldetia.shishunlogistic

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.handmark.pulltorefresh.library.PullToRefreshListView

import org.json.JSONObject

class OrderListWlcActivity : OrderListBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list_wlc)
        // columnFields and columnViews are paired by position, so "Vin" at index 2 goes with
        // R.id.value_vin; reordering one array without the other mismatches columns.
        val columnFields = arrayOf("RN", "OrderNo", "Vin", "CarStyle", "GetFinishTime", "WLCDays")
        val columnViews = intArrayOf(R.id.value_index, R.id.value_order_number, R.id.value_vin, R.id.value_car_model, R.id.value_take_car_time, R.id.value_days_wlc)
        val listView = findViewById<PullToRefreshListView>(R.id.list_orders)
        setupListView(listView, columnFields, columnViews, R.layout.list_order_wlc)
        val headers = findViewById<LinearLayout>(R.id.columns_order_by)
        setupOrderColumns(headers, arrayOf("VCPLINTH", "VCCARSTYLENAME", "DTGETFINISH"))
        val dateFrom = findViewById<EditText>(R.id.date_from)
        setupDateInput(dateFrom)
        val dateTo = findViewById<EditText>(R.id.date_to)
        setupDateInput(dateTo)

        // pageIndex is set to 0 before loadData, so a new search does not go on from a page index
        // left by earlier loads.
        findViewById<Button>(R.id.button_search).setOnClickListener {
            pageIndex = 0
            loadData()
        }
        // Clearing only empties the inputs and does not reload. The next search then sends no date
        // arguments, because both fields are empty.
        findViewById<Button>(R.id.button_clear).setOnClickListener {
            findViewById<EditText>(R.id.date_from).setText(null)
            findViewById<EditText>(R.id.date_to).setText(null)
        }

        loadData()
    }

    /**
     * getString throws JSONException when a key is absent, so each record must carry all six keys.
     * Every value, including RN and WLCDays, is stored as a string.
     */
    override fun loadRowData(json: JSONObject): HashMap<String, Any?> {
        val rowData = HashMap<String, Any?>()
        rowData["RN"] = json.getString("RN")
        rowData["OrderNo"] = json.getString("OrderNo")
        rowData["Vin"] = json.getString("Vin")
        rowData["CarStyle"] = json.getString("CarStyle")
        rowData["GetFinishTime"] = json.getString("GetFinishTime")
        rowData["WLCDays"] = json.getString("WLCDays")
        return rowData
    }

    /**
     * Each bound is added only when its input is non-empty, so a search with only a start date
     * sends just GetFinishStartTime. The text is passed exactly as typed.
     */
    override fun moreQueryArgs(args: MutableMap<String, Any?>) {
        if (findViewById<EditText>(R.id.date_from).text.isNotEmpty()) {
            args["GetFinishStartTime"] = findViewById<EditText>(R.id.date_from).text.toString()
        }
        if (findViewById<EditText>(R.id.date_to).text.isNotEmpty()) {
            args["GetFinishEndTime"] = findViewById<EditText>(R.id.date_to).text.toString()
        }
    }

}
