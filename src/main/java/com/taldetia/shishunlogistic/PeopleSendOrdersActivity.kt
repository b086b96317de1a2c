/*
 * Lets the user bind one manual order by number or VIN, report it as on the way or arrived, or
 * unbind it. Each button passes a confirm dialog. Status reports go through sendOrder, which posts
 * the order number, status ordinal and last known location as JSON. On a success code it writes or
 * clears the manual order in OrdersDb and starts or stops the UploadLocationService schedule.
 * resetViewsStatus then reads the first stored manual order back to refill the form and enable
 * buttons, so the database, not the screen, holds the bound order between visits.
 */
package com.taldetia.shishunlogistic

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.google.zxing.client.android.CaptureActivity
import com.taldetia.MessageDialog
import com.taldetia.core.AdvanceLocationManager
import com.taldetia.core.App
import com.taldetia.core.Config
import com.taldetia.core.TimeStamp
import com.taldetia.database.OrdersDb
import com.taldetia.models.OrderInfo
import com.taldetia.models.OrderStatus
import com.taldetia.models.OrderType

import java.text.DecimalFormat
import java.util.Calendar

import org.json.JSONObject

class PeopleSendOrdersActivity : BaseActivity() {
    /**
     * Changed only through setIsSending; every button handler returns early while it is true, so a
     * second tap cannot start a parallel request.
     */
    private var isSending = false
    /**
     * Matched in onActivityResult to recognise results coming back from the scanner.
     */
    private val scanOrderRequest = 10
    /**
     * Updates are ignored by setLocation; sendOrder reads lastLocation instead, so a location
     * exists only once the manager has been started.
     */
    private val locationManager = AdvanceLocationManager(this, ::setLocation, false)
    /**
     * Status of the stored manual order as of the last resetViewsStatus, or New when none is
     * stored; it gates the arrival button.
     */
    private var orderStatus = OrderStatus.New

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people_send_orders)

        // The scanner is asked for a single result with manual typing allowed; its answer arrives
        // in onActivityResult.
        findViewById<Button>(R.id.button_scan).setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java).apply {
                putExtra("multi_scan", false)
                putExtra("action_title", getString(R.string.order_number_or_vin))
                putExtra("allow_manual_input", true)
            }
            startActivityForResult(intent, scanOrderRequest)
        }

        findViewById<Button>(R.id.button_on_the_way).setOnClickListener {
            buttonOnTheWayClick()
        }
        findViewById<Button>(R.id.button_arrival).setOnClickListener {
            buttonArrivalClick()
        }
        findViewById<Button>(R.id.button_unbinding).setOnClickListener {
            buttonUnbindingClick()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.no_permission_notify)
                .visibility = if (locationManager.testPermission(this)) View.GONE else View.VISIBLE
        resetViewsStatus()
        // Tracking runs only while the screen is in the foreground: it starts here and stops in
        // onPause.
        if (!locationManager.isStarted) {
            locationManager.start()
        }
    }

    override fun onPause() {
        super.onPause()
        if (locationManager.isStarted) {
            locationManager.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager.onDestroy()
    }

    private fun setLocation(location: Location) {
        // do nothing
    }

    /**
     * Does nothing while the field holds text, so a number typed or scanned but not yet sent
     * survives onResume; callers that want a refresh clear the field first.
     */
    private fun resetViewsStatus() {
        orderStatus = OrderStatus.New
        if (findViewById<EditText>(R.id.edit_order_or_vin).text.isNullOrEmpty()) {
            // Only the first manual order is read, so at most one is treated as bound.
            val order = OrdersDb.getList(this, OrderType.Manual).firstOrNull()
            if (order != null) {
                orderStatus = order.status
                // The pattern shows up to two decimals, e.g. 1.5 hours shows as 1.5 and 0.3333 as
                // 0.33.
                findViewById<TextView>(R.id.value_upload_interval).text = DecimalFormat("#.##")
                        .format(order.updateIntervalHour)
                findViewById<TextView>(R.id.value_lat_upload_time).text = order.lastUpdateTime
                findViewById<TextView>(R.id.value_order_status).text =
                        when (order.status) {
                            OrderStatus.OnTheWay -> getString(R.string.on_the_way)
                            OrderStatus.Arrived -> getString(R.string.label_arrival)
                            else -> ""
                        }
                findViewById<LinearLayout>(R.id.order_info).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.order_info).visibility = View.GONE
            }
            // A bound order locks the field and scanner to its number; with none, the field is
            // emptied and editable.
            findViewById<EditText>(R.id.edit_order_or_vin).setText(order?.number)
            findViewById<EditText>(R.id.edit_order_or_vin).isEnabled = order == null
            findViewById<Button>(R.id.button_scan).isEnabled = order == null
            // Relies on OrderStatus declaration order: arrival stays enabled for New and OnTheWay
            // and turns off once the order is Arrived.
            findViewById<Button>(R.id.button_arrival).isEnabled = orderStatus < OrderStatus.Arrived
            findViewById<Button>(R.id.button_unbinding).isEnabled = order != null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Copies the first scanned string into the order field; a cancelled scan or empty array leaves
     * the field unchanged.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode) {
            scanOrderRequest ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val content = data.getStringArrayExtra("scan_result")
                    if (!content.isNullOrEmpty()) {
                        findViewById<EditText>(R.id.edit_order_or_vin).setText(content[0])
                    }
                }
        }
    }

    /**
     * Unbinding is local: after confirmation it deletes stored manual orders and stops the upload
     * schedule, with no server request.
     */
    private fun buttonUnbindingClick() {
        if (isSending) {
            return
        }

        val orderNo = OrdersDb.getList(this, OrderType.Manual).firstOrNull()?.number

        if (!orderNo.isNullOrEmpty()) {
            MessageDialog.confirm(this, R.string.confirm, R.string.msg_confirm_unbinding_order, {
                OrdersDb.clear(this, OrderType.Manual)
                UploadLocationService.stopSchedule(this)
                // The field must be emptied before resetViewsStatus, which skips its work while
                // text is present.
                findViewById<EditText>(R.id.edit_order_or_vin).setText(null)
                resetViewsStatus()
            })
        } else {
            Toast.makeText(this, R.string.msg_no_order_to_unbinding, Toast.LENGTH_SHORT).show()
        }
    }

    private fun buttonArrivalClick() {
        if (isSending) {
            return
        }

        // The number comes from the field, not the database, so a status can be sent for an order
        // that is not yet bound.
        if(findViewById<EditText>(R.id.edit_order_or_vin).text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.msg_need_order_number_or_vin, Toast.LENGTH_SHORT).show()
            return
        }

        val number = findViewById<EditText>(R.id.edit_order_or_vin).text.toString()

        MessageDialog.confirm(this, R.string.confirm, R.string.msg_confirm_order_arrival, {
            sendOrder(number, OrderStatus.Arrived)
        })
    }

    /**
     * Same flow as buttonArrivalClick, but it reports OnTheWay.
     */
    private fun buttonOnTheWayClick() {
        if (isSending) {
            return
        }

        if(findViewById<EditText>(R.id.edit_order_or_vin).text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.msg_need_order_number_or_vin, Toast.LENGTH_SHORT)
                    .show()
            return
        }

        val number = findViewById<EditText>(R.id.edit_order_or_vin).text.toString()

        MessageDialog.confirm(this, R.string.confirm, R.string.msg_confirm_order_on_the_way, {
            sendOrder(number, OrderStatus.OnTheWay)
        })
    }

    private fun sendOrder(orderNo: String, action: OrderStatus) {
        val location = locationManager.lastLocation
        // setIsSending has not run yet, so the screen stays unlocked when no fix is available.
        if (location == null) {
            MessageDialog.showText(this, R.string.error, R.string.msg_invalid_location)
            return
        }

        // BScanTag carries the enum position of the status as a string, so reordering OrderStatus
        // changes what the server receives; longitude goes in VcX and latitude in VcY.
        val json = JSONObject(mapOf(
                "UserCode" to "YOUR_USER_CODE",
                "UserPassword" to "YOUR_USER_PASSWORD",
                "VcMobile" to App.user?.phone,
                "VcSession" to App.user?.sessionId,
                "VcOrderNo" to orderNo,
                "BScanTag" to action.ordinal.toString(),
                "VcX" to location.longitude.toString(),
                "VcY" to location.latitude.toString()
        ))

        // Both result branches reset this first, so the sending box hides whether the call
        // succeeds or fails.
        setIsSending(true)
        // TimeStamp.next is appended as a query value; connect and read timeouts are 10 seconds
        // each.
        Fuel.post(Config.apiUrl + "app/api/ManualOrderScan/ManualOrderScan?timestamp=" + TimeStamp.next)
                .body(json.toString()).timeout(10 * 1000).timeoutRead(10 * 1000)
                .header("Content-Type" to "application/json")
                .responseJson { _, _, result ->
                    result.failure { error ->
                        setIsSending(false)
                        MessageDialog.show(this, getString(R.string.title_error), error.message ?: getString(R.string.error_unknown))
                    }
                    result.success { json ->
                        setIsSending(false)
                        try {
                            val obj = json.obj()
                            // Code 1 means success; any other code shows the server's Message as
                            // an error.
                            if (obj.getInt("Code") == 1) {
                                val results = obj.getJSONArray("Result")
                                if (results != null && results.length() > 0) {
                                    val item = results.getJSONObject(0)
                                    // A stored order with this number is reused so its other
                                    // fields persist; otherwise a new manual order is created.
                                    var order = OrdersDb.get(this, orderNo)
                                    if (order == null) {
                                        order = OrderInfo(orderNo, OrderType.Manual)
                                    }
                                    order.status = action
                                    order.lastUpdateTimeObject = Calendar.getInstance().time
                                    order.updateIntervalHour = item.getDouble("Interval")
                                    order.lastUpdateTimeObject = Calendar.getInstance().time
                                    // The reply decides the follow-up: IsUnBind clears manual
                                    // orders and stops uploads, IsAutoPost saves the order and
                                    // schedules location uploads at its interval, and otherwise
                                    // the order is only saved.
                                    if (item.getInt("IsUnBind") == 1) {
                                        OrdersDb.clear(this, OrderType.Manual)
                                        UploadLocationService.stopSchedule(this)
                                    } else if (item.getInt("IsAutoPost") == 1) {
                                        order.autoUpdateLocation = true
                                        OrdersDb.save(this, order)
                                        UploadLocationService.startSchedule(this, order.updateInterval)
                                    } else {
                                        OrdersDb.save(this, order)
                                    }
                                    // Emptying the field lets resetViewsStatus reload the saved
                                    // order, or show an empty form after an unbind.
                                    findViewById<EditText>(R.id.edit_order_or_vin).setText(null)
                                    resetViewsStatus()
                                }
                                // A non-empty Message is shown as information on success, even
                                // when Result was empty.
                                if (!obj.getString("Message").isNullOrEmpty()) {
                                    MessageDialog.showText(this, getString(R.string.title_information), obj.getString("Message"))
                                }
                            } else {
                                MessageDialog.showText(this, getString(R.string.title_error), obj.getString("Message"))
                            }
                        } catch (e: Exception) {
                            MessageDialog.showText(this, getString(R.string.title_exception), e.message ?: getString(R.string.error_unknown))
                        }
                    }
                }
    }

    /**
     * INVISIBLE rather than GONE keeps the sending box's space in the layout.
     */
    private fun setIsSending(isSending: Boolean) {
        this.isSending = isSending
        findViewById<LinearLayout>(R.id.sending_box).visibility = if (isSending) View.VISIBLE else View.INVISIBLE
    }
}
