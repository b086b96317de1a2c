package com.taldetia.core

import android.graphics.Bitmap
import com.nostra13.universalimageloader.core.DisplayImageOptions

object ImageLoadUtil {
    fun getImageOptions(): DisplayImageOptions {
        return DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
    }
}
