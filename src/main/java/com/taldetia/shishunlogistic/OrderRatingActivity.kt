/*
 * Lets the user filter order-rating statistics by order number, VIN and a status flag, then posts
 * those filters with the stored user's details as JSON and lists the returned rows. The two scan
 * buttons open a capture screen, and onActivityResult writes the first scanned value back into the
 * matching text field. loadData empties the shared list, sends the request and, in the response
 * callback, refills that list. Every outcome of the request then goes through onDataLoaded, which
 * shows an error, shows a no-match message, or shows the list. The adapter wraps the same list
 * object, so new rows appear only once onDataLoaded reattaches the adapter or notifies it.
 */
package com.taldetia.shishunlogistic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.google.zxing.client.android.CaptureActivity
import com.taldetia.ListItem
import com.taldetia.core.App
import com.taldetia.core.ClearEditText
import com.taldetia.core.Config
import com.taldetia.core.TimeStamp

import org.json.JSONObject

class OrderRatingActivity : BaseActivity() {

    /**
     * Binds each row's RankName, DDWDH and DDYDH entries to the three columns. It also puts click
     * listeners on the two number cells, which pass the clicked view's id and the row position to
     * onListViewCellClick.
     */
    inner class RatingAdapter(context: Context, data: MutableList<out Map<String, *>>, resource: Int,
                          from: Array<String>, to: IntArray) : SimpleAdapter(context, data, resource, from, to) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = super.getView(position, convertView, parent)
            v?.let {
                val cellDdwdh = it.findViewById<View>(R.id.column_ddwdh)
                // Listeners are set again on every getView call, so a recycled row view reports
                // the position of the row it now shows rather than the row it showed before.
                cellDdwdh?.setOnClickListener { v ->
                    onListViewCellClick(v.id, position)
                }

                val cellDdydh = it.findViewById<View>(R.id.column_ddydh)
                cellDdydh?.setOnClickListener { v ->
                    onListViewCellClick(v.id, position)
                }
            }
            return v
        }
    }

    private lateinit var listViewAdapter: RatingAdapter
    /**
     * The adapter holds this exact list, so loadData and the response callback change what the
     * ListView shows simply by changing this list.
     */
    val list = mutableListOf<MutableMap<String, Any>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_rating)

        // Each item's key is sent as StatusFlag. The spinner starts on the first item, key 0,
        // until the user picks another.
        val items = arrayOf(
                ListItem(0, "全部"),
                ListItem(1, "未提车"),
                ListItem(2, "未离昌"),
                ListItem(3, "未到货")
        )
        val adapter = ArrayAdapter<ListItem>(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerFlag = findViewById<Spinner>(R.id.spinner_flag)
        spinnerFlag.adapter = adapter

        val buttonScanOrderNumber = findViewById<Button>(R.id.button_scan_order_number)
        buttonScanOrderNumber.setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            // Asks the capture screen for a single scan with manual entry allowed. The result
            // comes back in onActivityResult under this request code.
            intent.putExtra("multi_scan", false)
            intent.putExtra("action_title", getString(R.string.order_number))
            intent.putExtra("allow_manual_input", true)
            startActivityForResult(intent, SCAN_REQUEST_CALLBACK_ORDER_NUMBER)
        }

        val buttonScanVIN = findViewById<Button>(R.id.button_scan_vin)
        buttonScanVIN.setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            intent.putExtra("multi_scan", false)
            intent.putExtra("action_title", getString(R.string.vin))
            intent.putExtra("allow_manual_input", true)
            startActivityForResult(intent, SCAN_REQUEST_CALLBACK_VIN)
        }

        val buttonSearch = findViewById<Button>(R.id.button_search)
        buttonSearch.setOnClickListener {
            searchRatings()
        }

        val from = arrayOf("RankName", "DDWDH", "DDYDH")
        val to = intArrayOf(R.id.column_rating, R.id.column_ddwdh, R.id.column_ddydh)

        // The adapter must exist before loadData runs, because loadData calls notifyDataSetChanged
        // on this lateinit property and would throw UninitializedPropertyAccessException if it
        // were still unset.
        listViewAdapter = RatingAdapter(this, list, R.layout.list_order_rating, from, to)
        val listView = findViewById<ListView>(R.id.list_ratings)
        listView.adapter = listViewAdapter

        // The first load runs with both text fields empty and the flag at key 0.
        loadData()
    }

    private fun searchRatings() {
        loadData()
    }

    fun onListViewCellClick(viewId: Int, position: Int) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Scanned values are cut to at most 17 characters
        when (requestCode) {
            SCAN_REQUEST_CALLBACK_ORDER_NUMBER -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first entry of the scan_result array is used. For example, a
                    // 20-character scan keeps characters 0 through 16.
                    val results = data?.getStringArrayExtra("scan_result")
                    if (results != null && results.isNotEmpty()) {
                        val editOrderNumber = findViewById<ClearEditText>(R.id.edit_order_number)
                        editOrderNumber.setText(if (results[0].length > 17) results[0].substring(0, 17) else results[0])
                    }
                }
            }

            SCAN_REQUEST_CALLBACK_VIN -> {
                if (resultCode == Activity.RESULT_OK) {
                    val results = data?.getStringArrayExtra("scan_result")
                    if (results != null && results.isNotEmpty()) {
                        val editVIN = findViewById<ClearEditText>(R.id.edit_vin)
                        editVIN.setText(if (results[0].length > 17) results[0].substring(0, 17) else results[0])
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun loadData() {
        // Rows from the previous load are dropped before the request, and the list is told so. The
        // new rows show when the response arrives.
        list.clear()
        listViewAdapter.notifyDataSetChanged()

        val data = JSONObject(mapOf(
                Pair("UserCode", "YOUR_USER_CODE"),
                Pair("UserPassword", "YOUR_USER_PASSWORD"),
                Pair("VcMobile", App.user?.phone),
                Pair("VcSession", App.user?.sessionId),
                Pair("UserType", App.user?.kindId),
                Pair("VcOrderNo", findViewById<ClearEditText>(R.id.edit_order_number).text.toString()),
                Pair("VcPlinth", findViewById<ClearEditText>(R.id.edit_vin).text.toString()),
                Pair("StatusFlag", (findViewById<Spinner>(R.id.spinner_flag).selectedItem as ListItem).key)
        ))

        val json = data.toString()

        // The connect and read timeouts are both 10000 ms. Any transport failure is reported as
        // code 171 with the exception's message.
        Fuel.post("${Config.apiUrl}app/api/OrderStatistics/GetOrderEvaluateStatistics?timestamp=${TimeStamp.next}")
                .body(json)
                .timeout(10000)
                .timeoutRead(10000)
                .header(Pair("Content-Type", "application/json"))
                .responseJson { _, _, result ->
                    result.failure { ex ->
                        onDataLoaded(ERROR_CODE_BASE + 1, ex.message)
                    }

                    result.success { json ->
                        try {
                            val resp = json.obj()
                            // A Code of 1 means success. Any other value shows the server's
                            // Message with code 172.
                            if (resp.getInt("Code") == 1) {
                                val result = resp.getJSONArray("Result")
                                // getJSONArray throws a JSONException when Result is missing, so
                                // that case reaches the catch below and is reported as code 173.
                                if (result != null) {
                                    for (i in 0 until result.length()) {
                                        val obj = result.getJSONObject(i)
                                        if (obj != null) {
                                            val map = mutableMapOf<String, Any>()
                                            val rank = obj.getInt("Rank")
                                            // Ranks 0 to 4 map to display strings. Any other rank
                                            // leaves RankName unset, and SimpleAdapter then shows
                                            // an empty rating column for that row.
                                            when (rank) {
                                                0 -> map["RankName"] = getString(R.string.rand_good)
                                                1 -> map["RankName"] = getString(R.string.rand_normal)
                                                2 -> map["RankName"] = getString(R.string.rand_bad)
                                                3 -> map["RankName"] = getString(R.string.rand_undefined)
                                                4 -> map["RankName"] = getString(R.string.label_total)
                                            }
                                            map["Rank"] = rank
                                            map["DDWDH"] = obj.getString("DDWDH")
                                            map["DDYDH"] = obj.getString("DDYDH")
                                            list.add(map)
                                        }
                                    }
                                }
                                // Success is reported even when Result has no rows. onDataLoaded
                                // then sees an empty list and shows the no-match message.
                                onDataLoaded(0, null)
                            } else {
                                onDataLoaded(ERROR_CODE_BASE + 2, resp.getString("Message"))
                            }
                        } catch (ex: Exception) {
                            onDataLoaded(ERROR_CODE_BASE + 3, ex.message)
                        }
                    }
                }
    }

    /**
     * An errorCode above 0 means failure, and the message is formatted with both the text and the
     * code, for example a read timeout as code 171. On failure or an empty result the adapter is
     * detached from the ListView, so the list area holds no rows and only the message is visible.
     */
    fun onDataLoaded(errorCode: Int, errorMessage: String?) {
        var exception: Exception? = null

        try {
            if (errorCode > 0) {
                findViewById<TextView>(R.id.text_message).text =
                        getString(R.string.msg_load_data_error, errorMessage ?: getString(R.string.error_unknown), errorCode)
                findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
                findViewById<ListView>(R.id.list_ratings).adapter = null
            } else {
                if (list.size == 0) {
                    findViewById<TextView>(R.id.text_message).text =
                            getString(R.string.msg_no_match_orders)
                    findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
                    findViewById<ListView>(R.id.list_ratings).adapter = null
                } else {
                    // A null adapter means an earlier error or empty result detached it. Setting
                    // it again makes the ListView read the current rows. Otherwise a notify is
                    // enough.
                    if (findViewById<ListView>(R.id.list_ratings).adapter == null) {
                        findViewById<ListView>(R.id.list_ratings).adapter = listViewAdapter
                    } else {
                        listViewAdapter.notifyDataSetChanged()
                    }
                    findViewById<TextView>(R.id.text_message).text = null
                    findViewById<TextView>(R.id.text_message).visibility = View.GONE
                }
            }
        } catch (ex: Exception) {
            // The exception is kept so the fallback below can show its message in place of the
            // normal outcome.
            exception = ex
        }

        // This fallback runs outside the try, so an exception thrown here is not caught.
        exception?.let {
            findViewById<TextView>(R.id.text_message).text = it.message
            findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
            findViewById<ListView>(R.id.list_ratings).adapter = null
        }
    }

    companion object {
        /**
         * Error codes are this base plus 1 for a transport failure, 2 for a server-reported
         * failure and 3 for a parse error, giving 171, 172 and 173.
         */
        private const val ERROR_CODE_BASE = 170
        /**
         * The two request codes tell onActivityResult which text field a returned scan should
         * fill.
         */
        private const val SCAN_REQUEST_CALLBACK_ORDER_NUMBER = 10
        private const val SCAN_REQUEST_CALLBACK_VIN = 11
    }
}
