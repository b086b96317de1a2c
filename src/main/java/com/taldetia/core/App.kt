/*
 * Sets up the application: onCreate publishes the instance as App.current, runs image-loader and
 * location-upload setup only in the main process, and registers for push in every process. The
 * companion keeps one cached LoginUser, loaded lazily from the "user_info" JSON string in default
 * shared preferences, written back by saveLoginUser and removed by logOut. Every companion member
 * that reads preferences or the push token goes through current.applicationContext, so none may
 * run before onCreate has assigned current.
 */
package com.taldetia.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.taldetia.models.LoginUser
import com.taldetia.shishunlogistic.UploadLocationService
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class App: Application() {

    /**
     * Finds this process's name by matching its pid against the running app processes, returning
     * an empty string when no entry matches.
     */
    private fun currentProcessName(): String {
        val pid = android.os.Process.myPid()
        val mActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = mActivityManager.runningAppProcesses
        runningProcesses.forEach {
            if(it.pid == pid){
                return it.processName
            }
        }
        return ""
    }

    companion object {
        const val TAG = "MY_APPLICATION"
        lateinit var current: App
        private var loginUser:LoginUser? = null
        var notifyMessage:String? = null
            get

        fun getXgToken():String? {
            return XGPushConfig.getToken(current.applicationContext)
        }

        /**
         * Reads preferences only while the cache is null; when nothing is stored, or the JSON
         * fails to parse, an empty LoginUser is cached instead of null, so later calls return that
         * same empty object until logOut resets the cache.
         */
        val user:LoginUser? get(){
            if(loginUser == null){
                val user = LoginUser()
                if(hasLoginUser()){
                    val userString = PreferenceManager.getDefaultSharedPreferences(current.applicationContext).getString("user_info",null)
                    try {
                        val map = AppHelper.parseJson(userString!!)
                        if (map != null) {
                            user.phone = map.getString("phone")
                            user.sessionId = map.getString("sessionId")
                        }
                    } catch (e: JSONException) {
                        //认为未登录
                        e.printStackTrace()
                    }
                }
                loginUser = user
            }
            return loginUser
        }

        val sessionId:String? get(){
            return user?.sessionId
        }


        val phone:String? get(){
            return user?.phone
        }

        fun getUserKindName():String? {
            return user?.kindName
        }

        fun getUserKindId():String? {
            return user?.kindId
        }

        /**
         * An empty stored string counts as logged out, the same as a missing key.
         */
        fun hasLoginUser():Boolean {
            val userString = PreferenceManager.getDefaultSharedPreferences(current.applicationContext).getString("user_info",null)
            return userString != null && userString.isNotEmpty()
        }

        /**
         * A failed remote logout is ignored, so local data is always cleared, the cached loginUser
         * too.
         */
        fun logOut():Boolean {
            try{
                RemoteHelper.logOut(phone)
            } catch (ex:Exception) {

            }
            // When nothing is stored this returns false and leaves the cached loginUser untouched.
            if(hasLoginUser()){
                val sp = PreferenceManager.getDefaultSharedPreferences(current.applicationContext)
                sp.edit().remove("user_info").apply()
                loginUser = null
                return true
            }
            return false
        }

        /**
         * Serializes the cached user by reflection. Each declared method whose name starts with
         * "get" is paired with every declared field whose lower-cased name ends the lower-cased
         * method name. For example, getSessionId and the field sessionId store the key
         * "sessionId", which is the key the user getter reads back. Returns false, writing
         * nothing, when no user is cached.
         */
        fun saveLoginUser():Boolean {
            if (loginUser != null) {
                val user = loginUser
                val content = JSONObject()
                val userClazz = user!!.javaClass
                val userMethods = userClazz.declaredMethods
                val userFields = userClazz.declaredFields
                for (method in userMethods) {
                    if (method.name.startsWith("get")) {
                        for (field in userFields) {
                            if (method.name.toLowerCase().endsWith(field.name.toLowerCase())) {
                                try {
                                    content.put(field.name, method.invoke(user))
                                } catch (e1: JSONException) {
                                    e1.printStackTrace()
                                } catch (e1: InvocationTargetException) {
                                    e1.printStackTrace()
                                } catch (e1: IllegalAccessException) {
                                    e1.printStackTrace()
                                }

                            }
                        }
                    }
                }
                val editor = PreferenceManager.getDefaultSharedPreferences(current.applicationContext).edit()
                editor.putString("user_info",content.toString())
                editor.apply()
                return true
            }
            return false
        }

        fun setCancelUpdateVersionTag() {
            val editor = PreferenceManager.getDefaultSharedPreferences(current.applicationContext).edit()
            // Only the calendar day is kept, so the tag changes at most once per day.
            val f = SimpleDateFormat("yyyy-MM-dd")
            editor.putString("cancel_update_version_tag", f.format(Date()))
            editor.apply()
        }

        val cancelUpdateVersionTag:String? get() {
            return PreferenceManager.getDefaultSharedPreferences(current.applicationContext).getString("cancel_update_version_tag", null)
        }
    }

    override fun onCreate() {
        // Assigned before anything else, because the companion accessors depend on current.
        current = this

        super.onCreate()
        Log.i(TAG,"onCreate@"+currentProcessName())
        // The image loader and location upload are started only in the process with this name.
        // Every other process of the app skips them, while push registration below still runs in
        // each process.
        if(currentProcessName() == "com.taldetia.shishunlogistic"){
            initImageLoader(this)
            UploadLocationService.onAppStartup(this)
        }
        XGPushManager.registerPush(this)
    }

    //设置Imageloader
    private fun initImageLoader(context: Context){
        // The loader runs two steps below normal thread priority and processes its queue LIFO, so
        // the newest requests load first. It keeps only one decoded size per image address in
        // memory and names disk-cache files by MD5.
        val config = ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)//线程优先级
        .denyCacheImageMultipleSizesInMemory()//同一个地址，不进行不同size的存储
        .discCacheFileNameGenerator(Md5FileNameGenerator())
        .defaultDisplayImageOptions(ImageLoadUtil.getImageOptions())
        .tasksProcessingOrder(QueueProcessingType.LIFO).build()
        ImageLoader.getInstance().init(config)
    }

}
