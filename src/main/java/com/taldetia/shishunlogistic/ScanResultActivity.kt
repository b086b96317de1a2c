/*
 * Lets the user review and edit scanned order numbers, optionally attach one photo, and return
 * both to the activity that started it. onCreate fills the order text box from the "orders" extra
 * and wires two tabs that switch between the order panel and the photo panel. A photo is taken
 * with the camera or picked from the gallery through a context menu, and onActivityResult stores
 * it in photoInfo. buttonOkOnClick checks the orders, optionally against the stored ZeroKm list,
 * and finishes with RESULT_OK. closeAndBack finishes with RESULT_CANCELED and a "rescan" flag.
 */
package com.taldetia.shishunlogistic

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.donkingliang.imageselector.ImageSelectorActivity
import com.google.zxing.client.android.StringHelper
import com.taldetia.MessageDialog
import com.taldetia.core.ListCheckMethod
import com.taldetia.core.PhotoHelper
import com.taldetia.core.PhotoInfo
import com.taldetia.database.OrdersDb
import com.taldetia.models.OrderType

import java.io.File

class ScanResultActivity : BaseActivity(),View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result)
        // Restores the camera output Uri so a capture result can still be read if the activity was
        // recreated while the camera app was open.
        capturePhotoUri = savedInstanceState?.getParcelable("capture_photo_uri")

        // The "check_by_store" extra decides whether OK must validate the numbers against stored
        // orders.
        checkByStoreOrders = intent.getSerializableExtra("check_by_store") as ListCheckMethod
        val title = intent.getStringExtra("action_title")
        if (title?.length ?: 0 > 0) {
            setTitle(title)
        }
        val btnScanAgain = findViewById<Button>(R.id.button_scan_again)
        btnScanAgain.setOnClickListener { closeAndBack(true) }
        val btnOk = findViewById<Button>(R.id.button_ok)
        btnOk.setOnClickListener { buttonOkOnClick() }
        editOrderNumber = findViewById<EditText>(R.id.edit_orders)
        val orders = intent.getStringArrayExtra("orders")
        if (orders?.size ?: 0 > 0) {
            // The incoming array is joined with newlines into one block for the editable box, one
            // order per line.
            val orderText = StringHelper.uniqueLines(StringHelper.join(orders, "\n"))
            editOrderNumber!!.setText(orderText)
        }
        txtTabOrderNo = findViewById<TextView>(R.id.txtTabOrderNo)
        txtTabPhoto = findViewById<TextView>(R.id.txtTabPhoto)
        vPanelOrderNo = findViewById(R.id.vPanelOrderNo)
        vPanelPhoto = findViewById(R.id.vPanelPhoto)
        imgPhotoAdd = findViewById<ImageView>(R.id.imgPhotoAdd)
        imgPhotoDel = findViewById<ImageView>(R.id.imgPhotoDel)
        txtTabOrderNo!!.setOnClickListener(this)
        txtTabPhoto!!.setOnClickListener(this)
        imgPhotoAdd!!.setOnClickListener(this)
        imgPhotoDel!!.setOnClickListener(this)
        // The add-photo image gets a context menu, but onClick opens it only while no photo is
        // attached.
        registerForContextMenu(imgPhotoAdd)
    }

    private fun buttonOkOnClick() {
        // Splitting on newlines and dropping trailing empty entries turns "A\nB\n" into ["A",
        // "B"]; blank lines in the middle are kept.
        val arrOrders = editOrderNumber!!.text.toString().split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        val orderNumbers = StringHelper.uniqueLines(arrOrders)
        if (orderNumbers.count() == 0) {
            Toast.makeText(this, R.string.msg_no_orders, Toast.LENGTH_LONG).show()
            return
        }
        // With Contains, every entered number must be in the stored ZeroKm list, or the result is
        // not returned. For example, entering A and B when only A is stored shows a toast listing
        // B and keeps the screen open.
        if (checkByStoreOrders == ListCheckMethod.Contains) {
            val stored = OrdersDb.getList(this, OrderType.ZeroKm).map { it.number }
            val invalidOrders = orderNumbers.filter { it !in stored }.toTypedArray()
            if (invalidOrders.count() > 0) {
                val message = String.format(getString(R.string.msg_invalid_orders_below), StringHelper.join(invalidOrders, ","))
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                return
            }
        }
        // The "uri" extra is null when no photo is attached.
        val photoUri = if (photoInfo != null) photoInfo!!.uri else null
        val data = Intent()
        data.putExtra("orders", orderNumbers)
        data.putExtra("uri", photoUri)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * The caller gets RESULT_CANCELED with "rescan" true from the scan-again button and false from
     * the cancel menu item.
     */
    private fun closeAndBack(rescan: Boolean) {
        val data = Intent()
        data.putExtra("rescan", rescan)
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.button_cancel -> {
                closeAndBack(false)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    //region "PHOTO"
    private var checkByStoreOrders = ListCheckMethod.None
    /**
     * The view fields are null until onCreate assigns them, so the !! uses depend on that having
     * run first.
     */
    private var editOrderNumber: EditText? = null
    private var vPanelPhoto: View? = null
    private var vPanelOrderNo: View? = null
    private var txtTabOrderNo: TextView? = null
    private var txtTabPhoto: TextView? = null
    private var imgPhotoAdd: ImageView? = null
    private var imgPhotoDel: ImageView? = null
    /**
     * A null value means no photo is attached. This decides whether tapping the image opens the
     * add menu or the preview, and it is what OK returns.
     */
    private var photoInfo: PhotoInfo? = null

    /**
     * Shows the delete icon and puts the photo's thumbnail in place of the add image.
     */
    private fun addPhoto(p: PhotoInfo) {
        photoInfo = p
        imgPhotoDel!!.visibility = View.VISIBLE
        imgPhotoAdd!!.setImageBitmap(p.thumb)
    }

    /**
     * Reverses addPhoto, so OK will then return no Uri.
     */
    private fun removePhoto() {
        photoInfo = null
        imgPhotoDel!!.visibility = View.GONE
        imgPhotoAdd!!.setImageResource(R.drawable.bg_photo_add)
    }

    /**
     * Context-menu item IDs, matched in onContextItemSelected.
     */
    private val ID_MENU_CAPTURE_PHOTO = 184
    private val ID_MENU_PICK_IMAGE = 185

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(0, ID_MENU_CAPTURE_PHOTO, 1, R.string.menu_capture_photo)
        menu.add(0, ID_MENU_PICK_IMAGE, 1, R.string.menu_pick_image)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ID_MENU_CAPTURE_PHOTO -> addNewPhoto(false)
            ID_MENU_PICK_IMAGE -> addNewPhoto(true)
        }
        return super.onContextItemSelected(item)
    }

    private fun addNewPhoto(pickImage: Boolean) {
        if (pickImage) {
            val intent = Intent(this, ImageSelectorActivity::class.java)
            intent.putExtra("max_select_count", 1)
            intent.putExtra("is_single", false)
            // The selector is asked for at most one image; onActivityResult accepts the result
            // only if exactly one path comes back.
            startActivityForResult(intent, IMAGE_LIBRARY_REQUEST)
        } else {
            // The camera writes into this Uri instead of returning the image in the result intent,
            // so the Uri is kept in a field and saved in the instance state.
            capturePhotoUri = PhotoHelper.createImageUri(this)
            val takePhotoIntent = Intent()
            takePhotoIntent.action = MediaStore.ACTION_IMAGE_CAPTURE
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri)
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST)
        }
    }

    private var capturePhotoUri: Uri? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("capture_photo_uri", capturePhotoUri)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.txtTabOrderNo -> {
                txtTabOrderNo!!.setBackgroundColor(Color.parseColor("#40afed"))
                txtTabPhoto!!.setBackgroundColor(Color.parseColor("#BFBFBF"))
                vPanelOrderNo!!.visibility = View.VISIBLE
                vPanelPhoto!!.visibility = View.GONE
            }
            R.id.txtTabPhoto -> {
                txtTabOrderNo!!.setBackgroundColor(Color.parseColor("#BFBFBF"))
                txtTabPhoto!!.setBackgroundColor(Color.parseColor("#40afed"))
                vPanelOrderNo!!.visibility = View.GONE
                vPanelPhoto!!.visibility = View.VISIBLE
            }
            R.id.imgPhotoAdd -> if (photoInfo == null)
                openContextMenu(view)
            else
                previewPhoto()
            // The photo is removed only after the user confirms the dialog.
            R.id.imgPhotoDel -> MessageDialog.confirm(this, R.string.lab_confirm_delete_photo, R.string.msg_confirm_delete_photo, { removePhoto() })
        }
    }

    private fun previewPhoto() {
        PreviewPhotoActivity.openActivity(this, photoInfo!!.uri, PREVIEW_PHOTO_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera request is let through with null data because, when EXTRA_OUTPUT is set, the
        // image is read from capturePhotoUri rather than from the intent.
        if (data == null && requestCode != TAKE_PHOTO_REQUEST) {
            return
        }
        when (requestCode) {
            IMAGE_LIBRARY_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                val resultImages = data!!.getStringArrayListExtra("select_result")
                // Any other count of returned paths leaves the current photo unchanged.
                if (resultImages != null && resultImages.size == 1) {
                    val imagePath = resultImages[0]
                    val uri = Uri.fromFile(File(imagePath))
                    addPhoto(PhotoInfo(this, uri, false))
                }
            }
            TAKE_PHOTO_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                // The third PhotoInfo argument is true here for a captured photo and false for a
                // picked one.
                addPhoto(PhotoInfo(this, capturePhotoUri!!, true))
            }
        }
    }

    /**
     * Request codes that tell apart the gallery, camera and preview results in onActivityResult.
     */
    companion object {
        private val       IMAGE_LIBRARY_REQUEST = 179
        private val       PREVIEW_PHOTO_REQUEST = 180
        private val       TAKE_PHOTO_REQUEST = 177
    }
    //endregion
}
