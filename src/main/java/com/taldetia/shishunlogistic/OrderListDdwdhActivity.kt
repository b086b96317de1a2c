/*
 * Configures an OrderListBaseActivity list. Six JSON fields map to row views, three server column
 * names are offered for ordering, and an optional from/to date range filters the query. Search
 * resets pageIndex to 0 before calling loadData, so results restart at the first page. Clear
 * empties both dates without reloading. loadRowData turns each JSON row into a map keyed like the
 * from array, and moreQueryArgs adds the date bounds to the query arguments.
 */
package com.taldetia.shishunlogistic

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.handmark.pulltorefresh.library.PullToRefreshListView

import org.json.JSONObject

class OrderListDdwdhActivity : OrderListBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list_ddwdh)

        // from and to are parallel arrays: the key at index i fills the view at index i, so "Vin"
        // goes to value_vin and "DDWDHDays" goes to value_days_ddwdh.
        var from = arrayOf("RN", "OrderNo", "Vin", "CarStyle", "FollowTime", "DDWDHDays")
        var to = intArrayOf(R.id.value_index, R.id.value_order_number, R.id.value_vin, R.id.value_car_model, R.id.value_arrival_time, R.id.value_days_ddwdh)
        setupListView(findViewById<PullToRefreshListView>(R.id.list_orders), from, to, R.layout.list_order_ddwdh)
        // These names are passed as they stand to setupOrderColumns, together with the
        // columns_order_by layout.
        setupOrderColumns(findViewById<LinearLayout>(R.id.columns_order_by), arrayOf("VCPLINTH", "VCCARSTYLENAME", "DTFOLLOW"))

        setupDateInput(findViewById<EditText>(R.id.date_from))
        setupDateInput(findViewById<EditText>(R.id.date_to))

        findViewById<Button>(R.id.button_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Starting again from page 0 stops a new filter from continuing the previous
                // paging.
                pageIndex = 0
                loadData()
            }
        })
        findViewById<Button>(R.id.button_clear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing only empties the fields. The list changes on the next search.
                findViewById<EditText>(R.id.date_from).setText(null)
                findViewById<EditText>(R.id.date_to).setText(null)
            }
        })

        loadData()
    }

    /**
     * Every value is read with getString, which throws JSONException if a key is missing. The keys
     * match the from array used for binding.
     */
    override fun loadRowData(obj: JSONObject): HashMap<String, Any?> {
        var item = HashMap<String,Any?>()

        item.put("RN", obj.getString("RN"))
        item.put("OrderNo", obj.getString("OrderNo"))
        item.put("Vin", obj.getString("Vin"))
        item.put("CarStyle", obj.getString("CarStyle"))
        item.put("FollowTime", obj.getString("FollowTime"))
        item.put("DDWDHDays", obj.getString("DDWDHDays"))

        return item
    }

    override fun moreQueryArgs(args: MutableMap<String, Any?>) {
        var dateFrom = findViewById<EditText>(R.id.date_from)
        // Each bound is added only when its field is non-empty, so the query can carry neither,
        // either or both. The date text is sent exactly as typed.
        if (dateFrom.length() > 0) {
            args.put("FollowStartTime", dateFrom.text.toString())
        }
        var dateTo = findViewById<EditText>(R.id.date_to)
        if (dateTo.length() > 0)
            args.put("FollowEndTime", dateTo.text.toString())
    }

}
