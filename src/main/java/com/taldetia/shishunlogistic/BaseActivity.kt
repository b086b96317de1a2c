/*
 * Shared base for the app's screens that puts each one behind a login check and routes the user
 * onward. On the splash screen onCreate first probes the server, switching to the other server URL
 * once on a socket timeout, and then calls testLogin; any other screen calls testLogin directly.
 * testLogin either validates the stored session with the server or sends the user to
 * LoginActivity, and a valid session ends with tryJumpToActivity opening returnActivityName.
 * returnActivityName is shared state: onCreate sets a splash default, onPushNotifyReceived sets it
 * during onStart, and validSession clears it once used.
 */
package com.taldetia.shishunlogistic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.taldetia.core.App
import com.taldetia.core.AppHelper
import com.taldetia.core.Config
import com.taldetia.core.RemoteHelper
import com.taldetia.core.UpdateVersion
import com.taldetia.models.HttpResult
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EventObject
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {
    /**
     * Class name of the screen to open once the session is confirmed valid; null means stay on
     * this screen. It is reset to null after validSession uses it.
     */
    internal var returnActivityName: String? = null
    internal lateinit var activity: Activity

    /**
     * Guard so testLogin starts at most one check per instance; it is set before the check and
     * never reset here.
     */
    internal var isTestLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = this

        // Only the splash screen probes the network first, and it falls back to the main menu when
        // nothing set a target.
        if (this::class.java == SplashActivity::class.java) {
            if (returnActivityName == null) {
                returnActivityName = MainMenuActivity::class.java.name
            } else if (returnActivityName!!.isEmpty()) {
                returnActivityName = MainMenuActivity::class.java.name
            }

            // Clearing the flag re-arms the single URL switch that testNetConnection may make on a
            // timeout.
            Config.appServerUrlExchanged = false
            testNetConnection()
        } else {
            testLogin()
        }
    }

    internal fun testLogin() {
        if (isTestLogin) return
        isTestLogin = true

        if (App.hasLoginUser()) {
            this.validSession()
        }
        else {
            tryOpenLoginActivity()
        }
    }

    override fun onStart() {
        super.onStart()

        // Screens without a toolbar view get null from the safe cast and keep the default action
        // bar.
        val toolbar = findViewById(R.id.toolbar) as? Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            toolbar.setLogo(R.mipmap.ic_launcher)
        }

        // 判断是否是从信鸽服务器打开应用
        val xgClickedResult = XGPushManager.onActivityStarted(this)
        // A recognized push click sets returnActivityName, and testLogin then lets validSession
        // jump there; on screens whose onCreate already ran testLogin, the guard makes this call
        // return at once.
        if (xgClickedResult != null && onPushNotifyReceived(xgClickedResult)) {
            testLogin()
        }
    }

    override fun onStop() {
        super.onStop()

        // Pairs with the onActivityStarted call in onStart.
        XGPushManager.onActivityStoped(this)
    }

    private fun tryOpenLoginActivity() {
        // The login screen is not restarted; any other screen is finished before LoginActivity
        // starts, so back does not return to it.
        if (this::class.java != LoginActivity::class.java) {
            finish()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    internal fun testNetConnection() {
        val url = RemoteHelper.testNetConnectionUrl()

        // A socket timeout before any switch swaps the server URL and calls itself again. Any
        // other outcome, success or failure, waits 2000 ms and then runs testLogin unless it
        // already ran.
        RemoteHelper.httpInvoke(url, null) { event: EventObject, result: HttpResult ->
            if (!result.isOk && result.exceptionType == "SocketTimeoutException" && !Config.appServerUrlExchanged) {
                // 切换域名
                Config.exchangeAppServerUrl()

                // 再次尝试连接
                testNetConnection()
            }
            else {
                Handler().postDelayed({
                    if (!isTestLogin)
                    {
                        testLogin()
                    }
                }, 2000)
            }
        }
    }

    /**
     * Posts the stored phone and session id with 10-second connect and read timeouts. A resStatus
     * of 1 means the session is valid: the first notify message is fetched in the background, the
     * order limit and user data are loaded from resData[0], and the pending target screen opens.
     * Any other status shows the server msg and sends non-login screens to LoginActivity.
     */
    private fun validSession() {
        val validApiUrl = RemoteHelper.validSessionApiUrl(this, App.phone, App.sessionId)

        Fuel.post(validApiUrl).timeout(10000).timeoutRead(10000).responseJson {
            request, response, result ->
            result.failure {
                // Transport failures show the reload dialog and do not log the user out.
                onNetworkError(it)
            }

            result.success { json ->
                try {
                    val resJson = json.obj()
                    if (resJson.getInt("resStatus") == 1) {
                        // 获取通知消息
                        RemoteHelper.httpInvoke(RemoteHelper.queryNotifyMessageApiUrl(App.phone, App.sessionId), null) { _, result ->
                            if (result.isOk) App.notifyMessage = AppHelper.parseJson(result.responseMessage)?.optJSONArray("resData")?.optJSONObject(0)?.optString("msg")
                        }

                        // resData may be empty or lack ordernum; in that case the stored order
                        // limit and user are left unchanged.
                        if (resJson.getJSONArray("resData").length() > 0 && resJson.getJSONArray("resData").getJSONObject(0).has("ordernum")) {
                            val jsonUser = resJson.getJSONArray("resData").getJSONObject(0)

                            Config.orderMaxSize = jsonUser.getInt("ordernum")
                            App.user?.loadFromJson(jsonUser)
                        }

                        // Cleared after the jump so a later call does not navigate again.
                        if (returnActivityName != null) {
                            tryJumpToActivity(returnActivityName)
                            returnActivityName = null
                        }
                    } else {
                        val context = this@BaseActivity.activity

                        // 如果当前页不是登录页，则执行退出登录操作
                        if (context::class.java != LoginActivity::class.java) {
                            val toast = Toast.makeText(this@BaseActivity.activity, resJson.getString("msg"), Toast.LENGTH_SHORT)
                            toast.show()

                            // 打开登陆页面
                            finish()
                            val intent = Intent(context, LoginActivity::class.java)
                            context.startActivity(intent)
                        }
                    }
                }
                catch (ex: Exception) {
                    // Missing keys such as resStatus or msg throw JSONException and land here,
                    // which shows a toast and does not navigate.
                    val toast = Toast.makeText(this@BaseActivity.activity, ex.message, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    /**
     * Returns true only when it finished this screen and started one of the three known targets.
     * Null, empty, the current class or an unknown name return false and leave the screen open.
     * For OrderListActivity, the order_no extra that onPushNotifyReceived put on this intent is
     * forwarded as orderNumber.
     */
    internal fun tryJumpToActivity(activityClass: String?): Boolean{
        if (activityClass == null || activityClass.isEmpty() || activityClass == javaClass.name) {
            return false
        }

        when (activityClass) {
            MainMenuActivity::class.java.name -> {
                finish()

                val preActivityIntent = Intent(this, MainMenuActivity::class.java)
                startActivity(preActivityIntent)
                return true
            }
            OrderStatusActivity::class.java.name -> {
                finish()

                val preActivityIntent = Intent(this, OrderStatusActivity::class.java)
                startActivity(preActivityIntent)
                return true
            }
            OrderListActivity::class.java.name -> {
                finish()

                val preActivityIntent = Intent(this, OrderListActivity::class.java)
                preActivityIntent.putExtra("orderNumber", intent.getStringExtra("order_no"))
                startActivity(preActivityIntent)
                return true
            }
            else -> return false
        }
    }

    /**
     * Reload restarts the screen through reloadActivity; cancel only closes the dialog.
     */
    fun onNetworkError(error: FuelError) {
        AlertDialog.Builder(this)
                .setTitle(R.string.NetworkConnectionError)
                .setMessage(error.message)
                .setNeutralButton(R.string.Reload) { dialog, which ->
                    reloadActivity()
                }
                .setPositiveButton(android.R.string.cancel) { dialog, which -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    /**
     * Same dialog for HttpResult failures, showing responseMessage; a null result shows nothing.
     */
    fun onNetworkError(result: HttpResult?) {
        if (result == null) return

        AlertDialog.Builder(this)
                .setTitle(R.string.NetworkConnectionError)
                .setMessage(result.responseMessage)
                .setNeutralButton(R.string.Reload) { dialog, which ->
                    reloadActivity()
                }
                .setPositiveButton(android.R.string.cancel) { dialog, which -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    /**
     * Finishes and starts the same intent, so extras such as order_no carry into the new instance.
     */
    private fun reloadActivity() {
        finish()
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // 检查更新
        val tag = App.cancelUpdateVersionTag
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = Date()
        val now = dateFormat.format(date)
        // The check is skipped when today's yyyy-MM-dd string equals App.cancelUpdateVersionTag; a
        // null tag never skips it.
        if (tag != null && tag == now) return

        // Only the login and main menu screens check for updates.
        when (this::class.java) {
            LoginActivity::class.java, MainMenuActivity::class.java -> {
                // 检查更新
                val checkUpdate = UpdateVersion(this, "http://203.0.113.10/ssback/upload/", "AndroidManifest.xml", "sswl.apk")
                checkUpdate.checkVersion()
            }
        }
    }

    // MARK: 菜单条处理
    private fun goBack() {
        // Returns RESULT_CANCELED with an empty intent to the screen that started this one for a
        // result.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var isOverridden = true;
        when (this::class.java) {
            // Login and splash screens get no menu; returning false keeps it hidden.
            LoginActivity::class.java, SplashActivity::class.java -> {
                isOverridden = false;
            }
        }

        if (isOverridden) {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_main, menu)
            return true
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // The cancel item acts as a back step with a canceled result; other items fall through to
        // the default handling.
        if (id == R.id.button_cancel) {
            goBack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // 主菜单页不处理按键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Other screens pass every key, back included, to the superclass; the main menu returns
        // false and skips the superclass handling.
        if (this::class.java != MainMenuActivity::class.java) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return super.onKeyDown(keyCode, event)
            }
            return super.onKeyDown(keyCode, event)
        }
        else {
            return false
        }
    }

    /**
     * Appends one row map to the list, with the localized label under name and the raw value under
     * value.
     */
    protected fun addProperty(list: MutableList<Map<String, Any>>, nameResId: Int, value: Any) {
        val dict = HashMap<String, Any>()
        val name = getString(nameResId)
        dict.put("name", name)
        dict.put("value", value)
        list.add(dict)
    }

    private fun onPushNotifyReceived(result: XGPushClickedResult) : Boolean {

        // 获取自定义key-value
        val customContent = result.customContent
        // Clicks with no custom content are ignored and return false.
        if (customContent != null && customContent.length != 0) {
            var msgType: String? = null

            // 获取消息数据
            try {
                val obj = JSONObject(customContent)
                // getString throws when a key is missing. msgType is read first, so a payload with
                // msg_type but no order_no still routes, just without the order_no extra.
                msgType = obj.getString("msg_type")
                val orderNo = obj.getString("order_no")
                if (orderNo != null && !orderNo.isEmpty()) {
                    intent.putExtra("order_no", orderNo)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // 切换到相应页面
            if (msgType != null && !msgType.isEmpty()) {
                // Known types store the target screen and return true so onStart runs the login
                // check; an unknown type shows a toast and returns false.
                when (msgType) {
                    "search_orders" -> {
                        // 切换到“订单状态查询”页面
                        returnActivityName = OrderStatusActivity::class.java.name
                        return true
                    }
                    "search_order_detail" -> {
                        // 切换到“订单状态详情”页面
                        returnActivityName = OrderListActivity::class.java.name
                        return true
                    }
                    else -> {
                        val toast = Toast.makeText(activity, activity.getString(R.string.msg_push_type_is_not_supported), Toast.LENGTH_SHORT)
                        toast.show()
                        return false
                    }
                }
            }
        }

        return false
    }
}
