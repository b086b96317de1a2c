package com.taldetia.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import java.io.File

object PhotoHelper {
    /**
     * Decodes the image down-sampled by a power of two until it fits maxWidth x maxHeight; null when
     * it cannot be read.
     */
    fun getBitmapLimit(context: Context, uri: Uri, maxWidth: Int, maxHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    /**
     * A new empty jpg file in the app's Pictures folder, as a content Uri the camera can write to.
     */
    fun createImageUri(context: Context): Uri {
        val file = File.createTempFile("IMG_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        return FileProvider.getUriForFile(context, "com.taldetia.shishunlogistic.fileprovider", file)
    }

    fun deleteImageUri(context: Context, uri: Uri) {
        context.contentResolver.delete(uri, null, null)
    }
}
