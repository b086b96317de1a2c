package com.taldetia.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * A chosen photo and its thumbnail; a photo the app captured itself is deleted on recycle.
 */
class PhotoInfo(context: Context, val uri: Uri, private val captured: Boolean) {
    private val context = context.applicationContext
    var thumb: Bitmap? = PhotoHelper.getBitmapLimit(context, uri, 240, 240)
        private set

    fun recycle() {
        thumb?.recycle()
        thumb = null
        if (captured) {
            PhotoHelper.deleteImageUri(context, uri)
        }
    }
}
