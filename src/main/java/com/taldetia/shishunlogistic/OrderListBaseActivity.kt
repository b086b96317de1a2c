/*
 * Shows a paged, sortable list of orders fetched from a JSON POST endpoint; subclasses supply the
 * layout bindings and turn each JSON row into a map. A subclass calls setupListView before any
 * load, because loadData and onDataLoaded use the adapter and views it creates. It may also call
 * setupOrderColumns for sortable headers and setupDateInput for date fields. Pulling down resets
 * to the first page and replaces the rows; pulling up requests the next page and appends. Each
 * reply is mapped through loadRowData into the shared list, and onDataLoaded then sets the
 * empty-view text, the adapter and the refresh indicator.
 */
package com.taldetia.shishunlogistic

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.taldetia.core.App
import com.taldetia.core.Config
import com.taldetia.core.TimeStamp
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

abstract class OrderListBaseActivity : BaseActivity(){

    /**
     * Zero-based page counter. The request sends pageIndex + 1, so 0 becomes PageNumber "1". A
     * failed append rolls this value back.
     */
    protected var pageIndex = 0

    private lateinit var listViewOrders : PullToRefreshListView

    private lateinit var listView : ListView

    private lateinit var listViewAdapter : SimpleAdapter

    private lateinit var textEmpty : TextView

    /**
     * Set in onCreate from the "status" extra and sent as StatusFlag. The province and customerNo
     * fields below are filled and sent the same way.
     */
    private lateinit var status : String

    private lateinit var province : String

    private lateinit var customerNo : String

    private var orderHeader : ViewGroup? = null

    /**
     * -1 means no sorting. Any other value indexes both orderColumns and the children of
     * orderHeader.
     */
    private var orderByColumn = -1

    private var orderDirection = "Asc"

    /**
     * Backing rows for the SimpleAdapter. loadData clears or appends to it, and onOrderItemClick
     * reads the "OrderNo" key from it.
     */
    val list = mutableListOf<Map<String,Any?>>()

    private val pageSize = 30

    /**
     * Column names sent as SortColumnName, in the same order as the header's child views.
     */
    private var orderColumns = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list_zt)

        if (intent != null) {
            status = intent.getStringExtra("status")
            province = intent.getStringExtra("province")
            customerNo = intent.getStringExtra("customerNo")
        }
    }

    /**
     * Header child i sorts by orderColumns[i], so the child order must match the order of the
     * column names.
     */
    protected fun setupOrderColumns(headerView : ViewGroup,columns : Array<String>) {

        this.orderHeader = headerView

        this.orderColumns = columns

        for (i in 0 until headerView.childCount) {
            val child = headerView.getChildAt(i)
            if (child != null) {
                child.setOnClickListener {
                    orderByColumn(i)
                }
            }
        }
    }

    protected fun setupListView(list_orders: PullToRefreshListView,
                                fields : Array<String>,
                                columnIds : IntArray,
                                itemLayoutId : Int) {

        listViewOrders = list_orders
        // The empty view is created in code and added to the first child of the decor view. It
        // shows the "searching" text until the first result arrives.
        textEmpty = TextView(this)
        textEmpty.text = getString(R.string.searching)

        (this.window.decorView as ViewGroup).getChildAt(0).let{
            (it as ViewGroup).addView(textEmpty)
        }

        listView = list_orders.refreshableView
        listView.emptyView = textEmpty

        // The adapter reads from the shared list, so changes to it appear after
        // notifyDataSetChanged.
        listViewAdapter = SimpleAdapter(this@OrderListBaseActivity,list, itemLayoutId, fields, columnIds)
        listView.adapter = listViewAdapter

        listView.setOnItemClickListener { _, _, position, id -> onOrderItemClick(position) }

        // 下拉刷新、上拉加载
        list_orders.mode = PullToRefreshBase.Mode.BOTH
        // OnRefreshListener2 separates pull-down (reload from page 0) from pull-up (fetch the next
        // page and append).
        list_orders.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {

            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>) {
                pageIndex = 0
                loadData()
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>) {
                pageIndex += 1
                loadData(false)
            }
        })

        // getLoadingLayoutProxy(false, true) targets the end (pull-up) indicator, and (true,
        // false) targets the start (pull-down) one.
        list_orders.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.msg_pull_up))
        list_orders.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.msg_pull_up_refresh))
        list_orders.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.msg_pull_up_release))

        list_orders.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.msg_pull_down))
        list_orders.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.msg_pull_down_refresh))
        list_orders.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.msg_pull_down_release))
    }

    @SuppressLint("SimpleDateFormat")
    protected fun setupDateInput(edit: EditText) {
        // TYPE_NULL keeps the soft keyboard from opening, so a date can only be entered through
        // the picker.
        edit.inputType = InputType.TYPE_NULL
        edit.setOnClickListener {
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val dateStr = edit.text.toString()
            // Text already in the field is parsed as yyyy-MM-dd to seed the picker. An empty field
            // starts the picker at the current date.
            if (!dateStr.isNullOrEmpty()) {
                val date = dateFormat.parse(edit.text.toString())
                if (date != null) {
                    calendar.time = date
                }
            }
            val dialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    calendar.set(year, month, dayOfMonth)
                    // The picker's zero-based month matches Calendar's, so the values are set
                    // unchanged before being formatted back.
                    edit.setText(dateFormat.format(calendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }
    }

    /**
     * Pass true for a fresh load (page reset) and false for an appended page.
     */
    protected fun loadData(clearListBefore : Boolean = true) {

        // The list is cleared and the adapter notified before the request, so old rows never show
        // beside the new result.
        if (clearListBefore) {
            list.clear()
            listViewAdapter.notifyDataSetChanged()
        }

        val args = mutableMapOf<String, Any?>(
            "UserCode" to "YOUR_USER_CODE",
            "UserPassword" to "YOUR_USER_PASSWORD",
            "VcMobile" to App.user?.phone,
            "VcSession" to App.user?.sessionId,
            "UserType" to App.user?.kindId,
            "Province" to province,
            "CustomerNo" to customerNo,
            "StatusFlag" to status,
            "PageSize" to pageSize.toString(),
            "PageNumber" to (pageIndex + 1).toString())

        // When a column is chosen, sorting is sent as a one-element array holding the column name
        // and "Asc" or "Desc".
        if (orderByColumn > -1) {
            args["OrderSortExpression"] = arrayOf(
                mapOf(
                    "SortColumnName" to orderColumns[orderByColumn],
                    "SortType" to orderDirection))
        }

        // Runs after the base arguments are built, so a subclass can add keys or overwrite
        // existing ones.
        moreQueryArgs(args)

        val jsonParam =  JSONObject(args).toString()

        // Both the connect and read timeouts are 10000 ms, and a timeout is reported as a failure.
        Fuel.post(Config.apiUrl + "app/api/OrderStatistics/OrderDetailStatistics?timestamp=${TimeStamp.next}", null)
            .body(jsonParam)
            .timeout(10000)
            .timeoutRead(10000)
            .header("Content-Type" to "application/json")
            .responseJson{
                            _, _, result ->

                result.failure {
                    error ->
                    if (!clearListBefore) pageIndex -= 1
                    // Error codes used here: 1 for a transport failure, 2 for a server reply whose
                    // Code is not 1, and 0 for success.
                    onDataLoaded(1, error.message)
                }

                result.success { json ->
                    val rs = json.obj()
                    // Code 1 marks success. Each JSON object in "Result" is appended in order, and
                    // optJSONObject skips entries that are not objects.
                    if (rs.getInt("Code") == 1) {
                        val arr=  rs.getJSONArray("Result")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val row = arr.optJSONObject(i)
                                if (row != null) {
                                    list.add(loadRowData(row))
                                }
                            }
                        }
                        onDataLoaded(0, null)
                    }
                    else {
                        if (!clearListBefore) pageIndex -= 1
                        onDataLoaded(2, rs.getString("Message"))
                    }
                }
            }
    }

    // Lets subclasses add extra query arguments before the request is sent
    protected open fun moreQueryArgs(args : MutableMap<String,Any?>) {

    }

    @Throws(JSONException::class)
    protected abstract fun loadRowData(json : JSONObject) : HashMap<String,Any?>

    /**
     * On an error or an empty result the adapter is detached so the empty view shows the message.
     * Otherwise the adapter is reattached after notifying. The finally block stops the refresh
     * indicator even if building the message throws.
     */
    fun onDataLoaded(errorCode: Int, errorMessage : String?) {
        try {
            if (errorCode > 0) {
                textEmpty.text = getString(R.string.msg_load_data_error, errorMessage ?: getString(R.string.error_unknown), errorCode)
                listView.adapter = null
            } else {
                if (list.size == 0) {
                    textEmpty.text = getString(R.string.msg_no_match_orders)
                    listView.adapter = null
                } else {
                    listViewAdapter.notifyDataSetChanged()
                    listView.adapter = listViewAdapter
                }
            }
        }
        finally {
            listViewOrders.onRefreshComplete()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun orderByColumn(columnIndex: Int) {

        // Clicking the current sort column flips the direction. The header's last character is
        // treated as the arrow and replaced with the new one.
        if (columnIndex == orderByColumn) {
            if (columnIndex > -1) {
                this.orderDirection = if (this.orderDirection == "Asc") "Desc" else "Asc"
                (orderHeader?.getChildAt(columnIndex) as? TextView)?.let {
                    it.text = it.text.subSequence(0, it.text.length - 1).toString() +
                            getString(if (this.orderDirection == "Desc") R.string.icon_down_triangle else R.string.icon_up_triangle)
                }
                pageIndex = 0;
                loadData()
            }
        }
        else {
            // Switching columns strips the last character (the arrow) from the old header and
            // appends an up arrow to the new one, then starts again in ascending order.
            if (this.orderByColumn > -1 && this.orderByColumn < orderColumns.size) {
                (orderHeader?.getChildAt(this.orderByColumn) as? TextView)?.let {
                    it.text = it.text.subSequence(0,it.text.length - 1).toString()
                }
            }

            if (columnIndex > -1 && columnIndex < orderColumns.size) {
                (orderHeader?.getChildAt(columnIndex) as? TextView)?.let {
                    it.append(getString(R.string.icon_up_triangle))
                }
            }

            // Every sort change reloads from the first page and clears the rows.
            this.orderByColumn = columnIndex
            this.orderDirection = "Asc"
            pageIndex = 0
            loadData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun onOrderItemClick(position: Int) {
        // Positions count from 1 for the first row, so position 1 maps to list[0]. Out-of-range
        // clicks are ignored.
        if (position >= 1 && position <= list.size) {
            val orderNo = list[position - 1]["OrderNo"].toString()
            // Both buttons open a screen for the same order and pass its number as the
            // "orderNumber" extra.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_operation))
                .setMessage(getString(R.string.msg_please_select_view_type))
                .setPositiveButton(getString(R.string.button_logistic)) { _, _ ->
                    val intent = Intent(this@OrderListBaseActivity, LogisticInfoActivity::class.java)
                    intent.putExtra("orderNumber", orderNo)
                    startActivity(intent)
                }
                .setNeutralButton(getString(R.string.button_details)) { _, _ ->
                    val intent = Intent(this@OrderListBaseActivity, OrderDetailActivity::class.java)
                    intent.putExtra("orderNumber", orderNo)
                    startActivity(intent)
                }
                .create().show()

        }
    }
}
