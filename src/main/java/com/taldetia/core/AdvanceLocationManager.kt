package com.taldetia.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

/**
 *
 *AMapLocationListener 1.对定位模式，频率有设置，2.对结果低质量的过滤
 */

class AdvanceLocationManager:AMapLocationListener {
    private val context:Context
    private val locationAction: (Location) -> Unit
    private lateinit var client: AMapLocationClient
    private val locationOnce:Boolean
    private var isInitialized = false
    var lastLocation: Location? = null
        private set

    val isStarted:Boolean
        get(){
            // Checked first because client is lateinit and reading it before initializeClient
            // would throw.
            return isInitialized && client.isStarted
        }

    constructor(context: Context, locationAction: (Location) -> Unit, isOnceLocation: Boolean) {
        this.context = context
        this.locationAction = locationAction
        locationOnce = isOnceLocation
    }

    private fun initializeClient(){
        val option = AMapLocationClientOption()
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        option.isNeedAddress = true
        option.isOnceLocation = locationOnce
        option.isWifiActiveScan = true
        option.isMockEnable = false
        option.interval = 2000
        // Only checks that applicationContext is non-null; the client is still built with the
        // given context.
        context.applicationContext?:throw Exception("context.applicationContext can't be null")
        client = AMapLocationClient(context)
        client.setLocationListener(this)
        client.setLocationOption(option)
        isInitialized = true
    }

    fun start(){
        if(!isInitialized){
            initializeClient()
        }
        if(!client.isStarted) {
            client.startLocation()
        }
    }
    fun stop(){
        if(isInitialized) {
            if (client.isStarted) {
                client.stopLocation()
            }
        }
    }

    /**
     * Null and failed results are dropped, and lastLocation only advances when a fix passes the
     * filter, so callers never see a worse fix.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        // 低质量定位过滤
        location?.apply {
            if(this.errorCode == 0 && this.isBetterLocation(lastLocation)) {
                lastLocation = this
                locationAction(location)
            }
        }
    }

    /**
     * Does not reset isInitialized, so start after this reuses the destroyed client.
     */
    fun onDestroy(){
       if(isInitialized){
           client.onDestroy()
           client.unRegisterLocationListener(this)
       }
    }

    fun testPermission(context: Context):Boolean{
       return ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Keeps a fix only if it beats the stored one; an older fix can still win when it is more
     * accurate, since the accuracy check comes before the recency check.
     */
    private fun Location.isBetterLocation(oldLocation: Location?): Boolean {
        // A new location is always better than no location
        if (oldLocation == null) {
            return true
        }
        val timeDelta = this.time - oldLocation.time
        when {
            // If it's been more than two minutes since the current location,use the new location
            // because the user has likely moved.
            timeDelta > 1000*60*2 -> return true
            //If the new location is more than two minutes older,it must be worse
            timeDelta < -1000*60*2-> return false
        }
        // Between two minutes
        val isNewer = timeDelta > 0
        // Accuracy is a radius in metres, so a positive difference means the new fix is worse;
        // toInt truncates, so a 0.9 m loss counts as equal.
        val moreInaccurate = (this.accuracy - oldLocation.accuracy).toInt()
        val isLessAccurate = moreInaccurate > 0
        // Example: old 30 m, new 250 m gives 220, over the 200 m limit, so it is rejected unless
        // two minutes newer.
        val isSignificantlyLessAccurate = moreInaccurate > 200
        return when {
            moreInaccurate < 0 -> true
            isNewer && !isLessAccurate -> true
            else -> isNewer && !isSignificantlyLessAccurate && this.provider == oldLocation.provider
        }
    }

}
