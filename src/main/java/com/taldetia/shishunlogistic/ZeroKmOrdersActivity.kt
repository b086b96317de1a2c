/*
 * A carrier's screen for collecting order numbers and reporting them to the server as in transit
 * or arrived. Order numbers can be typed, scanned or pulled from the local ZeroKm order store, one
 * photo can be attached, and each report carries the current location. AdvanceLocationManager
 * pushes fixes into setLocation, and sendOrder refuses to send until one exists; the manager runs
 * between onResume and onPause. Scanner, gallery, camera and result screens are launched with
 * startActivityForResult and come back through onActivityResult by request code. sendOrder uploads
 * in the background, then onSent updates the local store from the reply and reschedules
 * UploadLocationService, while isSending and the enabled state of layout_send's children block
 * repeat sends.
 */
package com.taldetia.shishunlogistic

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.donkingliang.imageselector.ImageSelectorActivity
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.client.android.StringHelper
import com.taldetia.MessageDialog
import com.taldetia.core.AdvanceLocationManager
import com.taldetia.core.App
import com.taldetia.core.AppHelper
import com.taldetia.core.Config
import com.taldetia.core.HttpTaskService
import com.taldetia.core.ListCheckMethod
import com.taldetia.core.PhotoHelper
import com.taldetia.core.PhotoInfo
import com.taldetia.core.RemoteHelper
import com.taldetia.database.OrdersDb
import com.taldetia.models.FeedbackType
import com.taldetia.models.HttpResult
import com.taldetia.models.OrderInfo
import com.taldetia.models.OrderType
import com.taldetia.models.ScanOrderArgs

import java.io.File

import kotlinx.android.synthetic.main.activity_zero_km_orders.*

import org.json.JSONObject

class ZeroKmOrdersActivity : BaseActivity() {

    companion object {
        /**
         * Request codes are matched in onActivityResult and menu ids in onContextItemSelected, so
         * values must stay distinct within each of those groups.
         */
        const val TAKE_PHOTO_REQUEST: Int = 177 //打开相机
        const val ID_MENU_CAPTURE_PHOTO = 184 //打开相机
        const val ID_MENU_PICK_IMAGE = 185 //从相册选取照片
        const val IMAGE_LIBRARY_REQUEST: Int = 179 //相册
        const val PREVIEW_PHOTO_REQUEST = 180 //查看照片
        const val RC_SCAN_APPEND = 1
        const val TAG = "OrderScanFragment"
        const val RC_SCAN_ARRIVAL = 2
        const val ACTION_ARRIVAL = "Arrival"
        const val RC_SEND_ARRIVAL = 4
        /**
         * Used as the request code for the runtime permission request, not for an activity result.
         */
        const val ACCESS_FINE_LOCATION = 5

    }

    private var isSending = false
    private val locationManager = AdvanceLocationManager(this, this::setLocation, false)
    /**
     * Holds edit_code's normalized content: trimmed, upper-cased lines joined by newlines, with
     * trailing blank lines dropped.
     */
    private var orderNumber: String? = null
    private var location: Location? = null //当前位置
    /**
     * Created just before the camera is launched and read when the camera result arrives; kept in
     * saved state so it survives the activity being recreated while the camera app is in front.
     */
    private var capturePhotoUri: Uri? = null //拍照产出的照片（拍照后传入）
    private var mPhotoInfo: PhotoInfo? = null //照片

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onCreate under the same key; without it a recreated activity would drop the
        // captured photo.
        outState.putParcelable("capture_photo_uri", capturePhotoUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zero_km_orders)
        capturePhotoUri = savedInstanceState?.getParcelable("capture_photo_uri")

        // A TabHost inflated from a layout must have setup() called before any tab is added.
        this.tabHost.setup()
        this.tabHost.addTab(this.tabHost.newTabSpec("tab1").setIndicator(getString(R.string.msg_order_number))
                .setContent(R.id.vPanelOrderNo))
        this.tabHost.addTab(this.tabHost.newTabSpec("tab2").setIndicator(getString(R.string.add_photo))
                .setContent(R.id.vPanelPhoto))

        // A marquee TextView only scrolls while it is selected, so selection is set only when a
        // message is actually shown.
        if(refreshNotifyMessage()){
            this.marqueeText.isSelected = true
        }

        this.edit_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = edit_code.text.toString()
                // Counts lines up to the last non-blank one, so blank lines in the middle count
                // but trailing ones do not. Example: "ab1\n \nCD2\n\n" becomes
                // ["AB1","","CD2","",""], indexLast is 2, and the count is 3. Text made only of
                // blanks gives indexLast -1, so take(0) is empty and the count is 0.
                val length =
                        if (value.isNotEmpty()) {
                            val rows = value.split("\n").map {
                                it.trim().toUpperCase()
                            }
                            val indexLast = rows.indexOfLast { it.isNotEmpty() }
                            val items = rows.take(indexLast + 1)
                            orderNumber = items.joinToString("\n")
                            items.size
                        } else {
                            orderNumber = ""
                            0
                        }
                label_amount.text = "$length"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        this.button_scan.setOnClickListener { onButtonScanClick() }
        this.button_clean.setOnClickListener{
            this.edit_code.setText("")
            orderNumber = ""
        }
        // Replaces the box with the stored ZeroKm order numbers, one per line; setText fires the
        // watcher, which recounts them.
        this.button_extract.setOnClickListener{
            this.edit_code.setText(
                    OrdersDb.getList(this,OrderType.ZeroKm).joinToString("\n") {
                        it.number
                    })
        }
        this.button_delete_pck.setOnClickListener{ onButtonClearPackageClick() }
        this.button_transit.setOnClickListener { buttonTransitClick() }
        this.button_arrive.setOnClickListener { buttonArriveOnClick() }
        this.imgPhotoAdd.setOnClickListener{
            if(mPhotoInfo == null){
                this.openContextMenu(it) //请选择
            }else{
                previewPhoto()
            }

        }
        this.imgPhotoDel.setOnClickListener { onButtonDeletePhotoClick() }
        this.registerForContextMenu(this.imgPhotoAdd) //注册上下文菜单
    }

    /**
     * With nothing stored, only a toast is shown. Otherwise, after confirmation, it empties the
     * ZeroKm store and the text box and stops the scheduled location uploads, since no orders are
     * left to track.
     */
    private fun onButtonClearPackageClick() {
        val countInPackage = OrdersDb.getCount(this,OrderType.ZeroKm)
        if (countInPackage <= 0) {
            Toast.makeText(this, R.string.msg_no_orders_in_package, Toast.LENGTH_SHORT).show()
            return
        }
        MessageDialog.confirm(
            this,
            getString(R.string.lab_confirm_clear_package),
            String.format(getString(R.string.msg_n_records_in_package), countInPackage),
            { _ ->
                OrdersDb.clear(this,OrderType.ZeroKm)
                this.edit_code.setText("")
                orderNumber = null
                UploadLocationService.stopSchedule(this)
            },
            getString(R.string.button_ok)
        )
    }

    /**
     * Only a logged-in user with scan permission may scan. The scanner is told how many more codes
     * fit: Config.orderMaxSize minus the lines already entered. For example, with a maximum of 50
     * and 48 lines, 2 more are accepted; 50 lines or more stop here with a toast.
     */
    private fun onButtonScanClick() {
        val currentUser = App.user
        if (currentUser == null || !currentUser.hasScanPermission) {
            Toast.makeText(this, R.string.msg_carrier_only_module, Toast.LENGTH_SHORT).show()
            return
        }
        val rows = this.edit_code.text.toString().split("\n").map {
            it.trim().toUpperCase()
        }
        val indexLast = rows.indexOfLast { it.isNotEmpty() }
        val items = rows.take(indexLast + 1)

        val acceptCount = Config.orderMaxSize - items.size
        if(acceptCount <= 0){
            Toast.makeText(this,String.format(getString(R.string.msg_scan_reach_max),Config.orderMaxSize),Toast.LENGTH_SHORT).show()
            return
        }

        val actionTitle = getString(R.string.label_send)
        showScanActivity(RC_SCAN_APPEND,acceptCount,null, actionTitle, true)
    }

    /**
     * Asks for confirmation only when a photo is attached; otherwise the tap does nothing.
     */
    private fun onButtonDeletePhotoClick() {
        if (mPhotoInfo != null) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.lab_confirm_delete_photo))
                    .setMessage(getString(R.string.msg_confirm_delete_photo))
                    .setPositiveButton(R.string.button_ok) { _, _ ->
                        removePhoto()
                    }
                    .setNegativeButton(R.string.button_cancel, null)
                    .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Rechecks the location permission on each resume so the notice tracks a grant made in system
     * settings, and restarts the manager that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        val hasPermission = locationManager.testPermission(this)
        this.no_permission_notify.visibility = if(hasPermission) View.GONE else View.VISIBLE
        if (!locationManager.isStarted) locationManager.start()
    }

    /**
     * Asks for fine location only when it is not already granted; the answer comes back under
     * request code ACCESS_FINE_LOCATION.
     */
    fun requestPermission() {
        // 动态申请权限
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION
            )
        }
    }

    override fun onPause() {
        super.onPause()
        if (locationManager.isStarted) locationManager.stop()

    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager.onDestroy()
    }

    /**
     * Returns true when a notice is visible. A message equal to the current text, ignoring case,
     * is left as is. A null or empty message clears and hides the view and returns false.
     */
    private fun refreshNotifyMessage(): Boolean {
        val msg = App.notifyMessage

        //如果已经显示则不用再显示
        val original = this.marqueeText.text.toString()
        if(msg?.equals(original,ignoreCase = true) == true){
            return true
        }

        this.marqueeText.text = msg
        return if(!msg.isNullOrEmpty()) {
            this.marqueeText.visibility = View.VISIBLE
            true
        }else {
            this.marqueeText.visibility = View.GONE
            false
        }
    }

    //到达
    private fun buttonArriveOnClick() {
        // The arrival scan always allows up to 10 codes, unlike the append scan, whose capacity
        // depends on what is already entered.
        val actionTitle = getString(R.string.label_arrival)
        showScanActivity(
            RC_SCAN_ARRIVAL,
            10,
            ACTION_ARRIVAL,
            actionTitle,
            true
        )
    }

    //显示扫描界面
    private fun showScanActivity(
        requestCode: Int,  //请求代码
        capacity: Int,//最多可以扫描的数量
        actionName:String?,
        title: String,
        closeAfterManualInput: Boolean
    ) {
        // These extras are read by CaptureActivity. stack_max is the room left for this session,
        // total_stack_max is the overall limit, and codes are capped at 12 characters.
        val intent = Intent(this, CaptureActivity::class.java)
        intent.putExtra("multi_scan", true)
        intent.putExtra("stack_max", capacity) //当前最大容量
        intent.putExtra("total_stack_max",Config.orderMaxSize)//总容量，永远不变(Config.orderMaxSize)
        intent.putExtra("action_title", title)
        intent.putExtra("action_name",actionName)
        // The caller's closeAfterManualInput flag is passed as allow_manual_input.
        intent.putExtra("allow_manual_input",closeAfterManualInput)
        intent.putExtra("max_barcode_len",12)

        startActivityForResult(intent, requestCode)
    }

    //运输
    private fun buttonTransitClick() {
        // Drops the tap while a previous send is still pending; onSent resets the flag.
        if(isSending) return //正在发送中，不可重复执行
        //先检查是否已经输入订单号
        val rows = this.edit_code.text.toString().split("\n").map {
            it.trim().toUpperCase()
        }.distinct()
        val indexLast = rows.indexOfLast { it.isNotEmpty() }
        val items = rows.take(indexLast + 1)
        if (items.isEmpty()) {
            Toast.makeText(this,R.string.msg_no_orders_to_send,Toast.LENGTH_LONG).show() //请输入订单号
            return
        }

        if (items.size > Config.orderMaxSize) {
            Toast.makeText(this,String.format(getString(R.string.msg_enter_orders_over_max), Config.orderMaxSize),
                Toast.LENGTH_SHORT).show()
            return
        }

        // Counts the distinct numbers across the local store and this batch. Example: 45 stored
        // plus 10 entered, 5 of them already stored, gives 50. Over the limit, the user may clear
        // the store; the method then runs again with an empty store, so only the batch size is
        // checked.
        val packageCount = OrdersDb.getList(this,OrderType.ZeroKm).map { it.number }.union(items.asIterable()).distinct().size
        if (packageCount > Config.orderMaxSize) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_orders_over_limit))
                .setMessage(String.format(getString(R.string.msg_total_orders_over_max), Config.orderMaxSize))
                .setPositiveButton(
                    R.string.button_ok
                ) { _, _ ->
                    OrdersDb.clear(this,OrderType.ZeroKm)
                    buttonTransitClick()
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
            return
        }

        val photo = mPhotoInfo?.uri
        // The server receives the numbers as one comma-separated string.
        val orders = StringHelper.join(items.toTypedArray(), ",")

        this.setViewChildEnable(this.layout_send, false)
        sendOrder(FeedbackType.OnTheWay, orders, photo, HttpTaskService.PostExecuteListener { _, result -> onSent(result, true) })
    }

    //显示扫描结果
    private fun showScanResultActivity(actionName: String, actionTitle: String, orders: Array<String>?,checkMethod:  ListCheckMethod) {
        val intent = Intent(this,ScanResultActivity::class.java)
        intent.putExtra("action_name",actionName)
        intent.putExtra("action_title",actionTitle)
        intent.putExtra("check_by_store",checkMethod)
        if(orders != null && orders.isNotEmpty()){
            intent.putExtra("orders",orders)
        }
        startActivityForResult(intent, RC_SEND_ARRIVAL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera writes to capturePhotoUri and may return no Intent, so only the camera case
        // goes on without data.
        if(data == null &&  requestCode != TAKE_PHOTO_REQUEST) return
        when(requestCode){
            //追加单号
            RC_SCAN_APPEND -> if(resultCode == Activity.RESULT_OK){
                val results = data!!.getStringArrayExtra("scan_result")
                if(results != null){
                    //添加到单号中
                    val now = this.edit_code.text.toString()
                    // New codes are appended after the existing text, then uniqueLines collapses
                    // the duplicates the union may create.
                    val list = if(results.any()) now + "\n" + StringHelper.join(results, "\n") else  now //新旧拼接
                    this.edit_code.setText(StringHelper.uniqueLines(list)) //去重

                }
            }

            //扫描后提交
            RC_SCAN_ARRIVAL -> if (resultCode == Activity.RESULT_OK) {
                val results = data!!.getStringArrayExtra("scan_result")
                if(results != null){
                    showScanResultActivity(actionName = ACTION_ARRIVAL,actionTitle = getString(R.string.label_arrival),orders = results,checkMethod = ListCheckMethod.None)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) { //如果是手工输入单号, 不用校验就通过
                // A cancelled scan still opens the result screen when the user chose manual input.
                val closeAfterInput = data!!.getBooleanExtra("manual_input",false)
                if(closeAfterInput){
                    showScanResultActivity(actionName = ACTION_ARRIVAL,actionTitle = getString(R.string.label_arrival),orders = null,checkMethod = ListCheckMethod.None)
                }
            }

            IMAGE_LIBRARY_REQUEST -> if (resultCode == Activity.RESULT_OK ) { //来自相册的照片
                val images = data!!.getStringArrayListExtra("select_result")
                // Only a selection of exactly one image is accepted; it is wrapped as a file URI.
                if (images != null && images.size == 1) {
                    addPhoto(PhotoInfo(this, Uri.fromFile(File(images[0])), false))
                }
            }

            TAKE_PHOTO_REQUEST -> if (resultCode == Activity.RESULT_OK) { //打开相机
                // The URI was set by addNewPhoto or restored from saved state; the third PhotoInfo
                // argument is true here and false for gallery images.
                if (capturePhotoUri != null) {
                    addPhoto(PhotoInfo(this,capturePhotoUri!!,true))
                }
            }


            RC_SEND_ARRIVAL -> if (resultCode == Activity.RESULT_OK) {
                // Reports the confirmed numbers as reached, with the photo URI the result screen
                // returned, if any.
                val orders = data!!.getStringArrayExtra("orders")
                val photo =
                    data.getParcelableExtra<Parcelable>("uri") as? Uri
                val orderNos = StringHelper.join(orders, ",")
                sendOrder(FeedbackType.Reach, orderNos, photo,
                    HttpTaskService.PostExecuteListener { _, result ->
                        onSent(result, false)
                        // The text box is cleared when the send completes, whatever the result;
                        // onSent is told not to clear it.
                        this.edit_code.setText(null)
                        orderNumber = null
                    })
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The result screen can ask to scan again, which restarts the arrival scan.
                val rescan = data!!.getBooleanExtra("rescan",false)
                if(rescan){ //重新扫描
                    buttonArriveOnClick()
                }

            }
        }
    }

    /**
     * Stores the fix that sendOrder needs and shows it as longitude then latitude to two decimals.
     * The network provider is shown as a localized label, other providers by raw name. Example:
     * 113.2644, 23.1291 from "gps" gives "113.26, 23.13 (gps)".
     */
    private fun setLocation(location:Location) {
        this.location = location
        val provider = (
                if (location.provider != null && location.provider.equals(
                        LocationManager.NETWORK_PROVIDER,
                        ignoreCase = true
                    )
                ) getString(R.string.network) else location.provider)
        this.label_coordinate.text = String.format("%.2f, %.2f (%s)", location.longitude, location.latitude, provider)
    }

    /**
     * Clears isSending and re-enables the send buttons first, so a null or failed result still
     * unlocks the screen.
     */
    private fun onSent(result: HttpResult?, clearTextBox: Boolean) {
        isSending = false
        this.setViewChildEnable(this.layout_send, true)
        if (result == null) return
        if (result.isOk) { //成功返回
            // A successful HTTP response means the photo was sent, so it is detached before the
            // body is parsed.
            removePhoto() //移除图片

            try {
                val json = AppHelper.parseJson(result.responseMessage)
                if (json != null) {
                    // Only resStatus 1 updates the local store, but the server's msg is shown for
                    // any parsed reply. A missing key or a wrong type throws, and the exception
                    // message is shown as a toast.
                    if (json.getInt("resStatus") == 1) {
                        if (clearTextBox) {
                            this.edit_code.setText("")
                        }
                        val list = java.util.ArrayList<String>()
                        val orders = java.util.ArrayList<OrderInfo>()
                        val resDataObj = json.getJSONArray("resData")
                        val length = resDataObj.length()
                        for (i in 0 until length) {
                            val obj =  resDataObj[i]  as JSONObject
                            val orderNo = obj.getString("vcorderno")
                            // Entries with iflag above 0 have arrived and are removed locally. The
                            // rest are loaded from the store or created as ZeroKm orders, then
                            // saved with the server's tracking settings.
                            if(obj.getInt("iflag") > 0) { //已确认到达
                                list.add(orderNo)
                            }
                            else{
                                val order = OrdersDb.get(this,orderNo) ?: OrderInfo(orderNo,OrderType.ZeroKm)
                                // Auto-update needs IsAutoPost above 0 and IsUnBind at most 0; for
                                // example 1 and 0 gives true, while 1 and 1 gives false.
                                order.autoUpdateLocation = obj.getInt("IsAutoPost") > 0 && obj.getInt("IsUnBind") <= 0
                                order.updateIntervalHour = obj.getDouble("Interval")
                                orders.add(order)
                            }
                        }

                        if(list.isNotEmpty()){
                            OrdersDb.remove(this,list) //已到达，从库中移除
                        }

                        if(orders.any()){
                            OrdersDb.save(this,orders) //保存或更新
                        }

                        // Runs after the store is updated, so scheduling sees the saved orders.
                        UploadLocationService.autoSchedule(this) //自动计划
                    }
                    Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }

        } else { //请求错误
            Toast.makeText(this, result.responseMessage, Toast.LENGTH_SHORT).show()
        }
    }

    //发送订单
    private fun sendOrder(feedbackType: FeedbackType, orders: String, photo: Uri?, listener: HttpTaskService.PostExecuteListener) {
        try {
            val location = location
            if (location != null) {
                val args = ScanOrderArgs()
                args.orderNumber = orders //订单号
                args.latitude = location.latitude
                args.longitude = location.longitude
                args.type = feedbackType
                args.sessionId = App.sessionId
                args.phone = App.phone
                setViewChildEnable(this.layout_send, false)
                // The upload marks arrivals (Reach) with 2 and any other feedback type with 1.
                val tag = if (args.type === FeedbackType.Reach) 2 else 1
                isSending = true
                val service = HttpTaskService()
                service.setBackgroundListener { //异步回调的实现
                    RemoteHelper.uploadOrderSendFormAsync(this, args.phone, args.orderNumber, tag, args.longitude, args.latitude, args.sessionId, photo)
                }
                service.setPostExecuteListener(listener)
                service.execute(null as Void?)
            } else {
                Toast.makeText(this, getString(R.string.msg_location_err), Toast.LENGTH_LONG).show()
                setViewChildEnable(this.layout_send, true)
            }
        } catch (ex: Exception) {
            Log.i("OrderScanActivity", ex.message)
        }
    }

    /**
     * Toggles only the direct children of the group; a view that is not a ViewGroup fails the
     * cast.
     */
    private fun setViewChildEnable(layout_send: View?, enable: Boolean) {
        val group = layout_send as ViewGroup
        for (i in 0 until group.childCount) {
            group.getChildAt(i).isEnabled = enable
        }
    }

    //region 照片相关代码

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Both entries share group 0 and order 1; their ids are matched in onContextItemSelected.
        menu.add(0, ID_MENU_CAPTURE_PHOTO, 1, R.string.menu_capture_photo)
        menu.add(0, ID_MENU_PICK_IMAGE, 1, R.string.menu_pick_image)
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            ID_MENU_CAPTURE_PHOTO -> addNewPhoto(false) //打开相机
            //从相册中选择
            ID_MENU_PICK_IMAGE -> addNewPhoto(true)
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Only one photo is held; a new one replaces the old, and the add image then shows its
     * thumbnail.
     */
    private fun addPhoto(photoInfo: PhotoInfo) {
        mPhotoInfo = photoInfo
        this.imgPhotoDel.visibility = View.VISIBLE
        this.imgPhotoAdd.setImageBitmap(photoInfo.thumb)
    }

    /**
     * Restores the placeholder image, so the next tap on it opens the context menu again instead
     * of a preview.
     */
    private fun removePhoto() {
        mPhotoInfo = null
        this.imgPhotoDel.visibility = View.GONE
        this.imgPhotoAdd.setImageResource(R.drawable.bg_photo_add)
    }

    /**
     * The gallery picker is limited to one image. For the camera, the output URI is created and
     * stored before launch, because the image is written there and the result handler reads it
     * from this field.
     */
    private fun addNewPhoto(fromLibrary: Boolean) {
        val intent: Intent
        if (fromLibrary) {
            intent = Intent(this, ImageSelectorActivity::class.java)
            intent.putExtra("max_select_count", 1) //选择数量
            intent.putExtra("is_single", false)
            startActivityForResult(intent, IMAGE_LIBRARY_REQUEST)
        } else {
            capturePhotoUri = PhotoHelper.createImageUri(this)  //拍照后, 回传照片URI
            intent = Intent()
            intent.action = MediaStore.ACTION_IMAGE_CAPTURE
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri)
            startActivityForResult(intent, TAKE_PHOTO_REQUEST)
        }
    }

    /**
     * Opens the attached photo in a preview screen with its own request code.
     */
    private fun previewPhoto() {
        PreviewPhotoActivity.openActivity(this,mPhotoInfo?.uri,PREVIEW_PHOTO_REQUEST)
    }
    //endregion
}
