/*
 * Shows the scan history of one order, whose number comes from the launching intent. onCreate
 * wires the list to an empty view that reads "searching", and onResume starts a query unless one
 * is already pending. loadData posts a JSON request through Fuel and turns each record in resData
 * into a map of five string fields. It hands the list and an error code to onDataLoaded, which
 * either shows a message in the empty view or binds the list through a SimpleAdapter. isSearching
 * is set before each request and cleared only in onDataLoaded, so a resume during a request does
 * not send a second one.
 */
package com.taldetia.shishunlogistic

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.taldetia.core.App
import com.taldetia.core.Config
import com.taldetia.core.TimeStamp
import org.json.JSONObject

class LogisticInfoActivity : BaseActivity() {
    private var isSearching = false
    private var searchOrderNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logistic_info)

        // Null when the launching intent carries no orderNumber extra.
        searchOrderNumber = intent.getStringExtra("orderNumber")

        val emptyTextView = findViewById<TextView>(android.R.id.empty)
        emptyTextView.text = getString(R.string.searching)

        val listView = findViewById<ListView>(R.id.listView)
        listView.itemsCanFocus = false
        listView.isFocusableInTouchMode = false
        // The empty view is shown while the adapter is null or empty, so it first shows the
        // searching text and later any error or no-match message.
        listView.emptyView = findViewById<TextView>(android.R.id.empty)
    }

    override fun onResume() {
        super.onResume()

        // onResume runs after onCreate and on every return to this screen, so each return reloads
        // unless a request is still open.
        if (!isSearching) {
            loadData()
        }

        title = String.format("%s - %s", getString(R.string.title_activity_logistic_info), searchOrderNumber)
    }

    /**
     * Error codes are offsets from this base: 131 for a failed or timed-out request, and 133 for a
     * non-success status or an unreadable reply.
     */
    private val errorCodeBase = 130
    private fun loadData() {
        val requestParams = mutableMapOf(
                "UserCode" to "YOUR_USER_CODE",
                "UserPassword" to "YOUR_USER_PASSWORD",
                "VcMobile" to App.user?.phone,
                "VcSession" to App.user?.sessionId,
                "VcOrderNo" to searchOrderNumber
        )

        isSearching = true

        val list = mutableListOf<MutableMap<String, Any>>()

        // Connect and read each time out after 10000 ms, and a timeout arrives through
        // result.failure as code 131.
        Fuel.post(Config.apiUrl + "app/api/Orderquerylogistics/OrderLogisticQuery?timestamp=" + TimeStamp.next)
                .body(JSONObject(requestParams).toString()).timeout(10000).timeoutRead(10000)
                .header("Content-Type" to "application/json")
                .responseJson { _, _, result ->
                    result.failure { e -> onDataLoaded(list, errorCodeBase + 1, e.message)}
                    result.success { data ->
                        try {
                            val json = data.obj()
                            // Any resStatus other than 1 shows the server's msg with code 133; a
                            // missing msg throws and is caught, still as code 133.
                            if (json.getInt("resStatus") == 1) {
                                val array = json.getJSONArray("resData")
                                // getJSONArray throws when resData is missing or is not an array,
                                // so that case is reported by the catch as code 133.
                                array?.let {
                                    for (i in 0 until it.length()) {
                                        val jItem = it.getJSONObject(i)
                                        if (jItem != null) {
                                            val map = HashMap<String, Any>()
                                            // These keys must match the from array of the
                                            // SimpleAdapter in onDataLoaded, and getString throws
                                            // on any missing field, which discards the whole list.
                                            map["vcorderno"] = jItem.getString("vcorderno")
                                            map["dtcurrdate"] = jItem.getString("dtcurrdate")
                                            map["vclocation"] = jItem.getString("vclocation")
                                            map["vcmobile"] = jItem.getString("vcmobile")
                                            map["bscantag"] = jItem.getString("bscantag")
                                            list.add(map)
                                        }
                                    }
                                }

                                // Code 0 means success; an empty list is told apart from a filled
                                // one in onDataLoaded.
                                onDataLoaded(list, 0, null)
                            } else {
                                onDataLoaded(list, errorCodeBase + 3, json.getString("msg"))
                            }
                        } catch (ex: Exception) {
                            onDataLoaded(list, errorCodeBase + 3, ex.message)
                        }
                    }
                }
    }

    /**
     * An errorCode above 0 wins over the list: a failure with a null message shows error_unknown,
     * then " (", error_code, ": 131)". Otherwise an empty list shows no-match and clears the
     * adapter, and a filled list binds each map key to its matching view id.
     */
    @SuppressLint("SetTextI18n")
    fun onDataLoaded(list: List<MutableMap<String, Any>>, errorCode: Int, errorMessage: String?) {
        isSearching = false
        if (errorCode > 0) {
            val emptyTextView = findViewById<TextView>(android.R.id.empty)
            emptyTextView.text = (errorMessage ?: getString(R.string.error_unknown)) + " (" + getString(R.string.error_code) + ": " + errorCode + ")"

            val listView = findViewById<ListView>(R.id.listView)
            listView.adapter = null
        } else if (list.isEmpty()) {
            val emptyTextView = findViewById<TextView>(android.R.id.empty)
            emptyTextView.text = getString(R.string.msg_no_match_orders)

            val listView = findViewById<ListView>(R.id.listView)
            listView.adapter = null
        } else {
            val emptyTextView = findViewById<TextView>(android.R.id.empty)
            emptyTextView.text = getString(R.string.searching)

            val listView = findViewById<ListView>(R.id.listView)
            listView.adapter = SimpleAdapter(this, list, R.layout.list_logistic,
                    arrayOf("vcorderno", "dtcurrdate", "vclocation", "vcmobile", "bscantag"),
                    intArrayOf(R.id.value_order_number, R.id.value_scan_time, R.id.value_location, R.id.value_scan_phone, R.id.value_logistic_status)
            )
        }
    }

    /**
     * The return value is passed through from the base class.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
