/*
 * Shows the signed-in user's profile in a form, fills it from a remote query when the screen
 * opens, and posts the edited values back when the confirm button is pressed. onCreate sets up the
 * read-only phone field, the user-kind spinner and the confirm handler, then calls loadUserInfo.
 * Both network calls go through RemoteHelper.httpInvoke and handle their reply in a
 * PostExecuteListener. The userKinds array is shared: it fills the spinner and also turns the
 * server's kind string back into a spinner position, so it must be assigned before loadUserInfo
 * runs. showProgress swaps the form for a progress bar while the save request is in flight.
 */
package com.taldetia.shishunlogistic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.taldetia.core.App
import com.taldetia.core.AppHelper
import com.taldetia.core.ClearEditText
import com.taldetia.core.HttpTaskService
import com.taldetia.core.RemoteHelper
import com.taldetia.models.HttpResult

import java.net.URLEncoder
import java.util.EventObject

import org.json.JSONException
import org.json.JSONObject

class ModifyUserInfoActivity : BaseActivity() {
    /**
     * Labels from R.array.classification_user_array. They are assigned in onCreate before
     * loadUserInfo starts, and that method's callback reads them.
     */
    private lateinit var userKinds: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_user_info)

        val user = App.user
        // The phone is shown but cannot be edited, so the value sent on confirm is always the one
        // taken from App.user.
        findViewById<ClearEditText>(R.id.cell_phone).isEnabled = false
        findViewById<ClearEditText>(R.id.cell_phone).setText(user?.phone)

        userKinds = resources.getStringArray(R.array.classification_user_array)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, userKinds)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.classification_user).adapter = adapter

        findViewById<Button>(R.id.confirm_button).setOnClickListener {
            val phone = findViewById<ClearEditText>(R.id.cell_phone).text!!.toString()
            // The user number, name and kind are URL-encoded as UTF-8 because they are placed into
            // the request URL built by changeUserInfoApiUrl. The phone is passed as it stands.
            val userCode = URLEncoder.encode(findViewById<ClearEditText>(R.id.user_no).text!!.toString(), "utf-8")
            val userName = URLEncoder.encode(findViewById<ClearEditText>(R.id.user_name).text!!.toString(), "utf-8")
            // The kind is read from the label text of the spinner's currently shown view, not from
            // the adapter item.
            val userKind = URLEncoder.encode(
                    (findViewById<Spinner>(R.id.classification_user).selectedView as? TextView)?.text.toString(),
                    "utf-8")

            // The form is hidden here and shown again in the finally block below, whatever the
            // reply is.
            showProgress(true)
            RemoteHelper.httpInvoke(
                    RemoteHelper.changeUserInfoApiUrl(phone, userName, userKind, userCode, user!!.sessionId),
                    "POST",
                    object : HttpTaskService.PostExecuteListener {
                        override fun postExecuteAction(event: EventObject?, result: HttpResult) {
                            try {
                                // A result that is not ok shows no message; the finally block
                                // still restores the form.
                                if  (result.isOk) {
                                    val obj = AppHelper.parseJson(result.responseMessage)!!
                                    // A resStatus of 1 shows the server's own msg. Any other
                                    // status shows the generic failed string.
                                    if (obj.getInt("resStatus") == 1) {
                                        Toast.makeText(this@ModifyUserInfoActivity, obj.getString("msg"), Toast.LENGTH_SHORT)
                                                .show()
                                    } else
                                        Toast.makeText(this@ModifyUserInfoActivity, getString(R.string.failed), Toast.LENGTH_SHORT).show()
                                }
                            } catch (ex: JSONException) {
                                // Covers parse failures and missing resStatus or msg keys, and
                                // shows the exception text.
                                Toast.makeText(this@ModifyUserInfoActivity, ex.message, Toast.LENGTH_SHORT).show()
                            } finally {
                                showProgress(false)
                            }
                        }
                    })
        }

        loadUserInfo()
    }

    /**
     * Fetches the profile using App.phone and App.sessionId and copies the first resData entry
     * into the form. Every failure path ends in a toast prefixed with "Error:".
     */
    private fun loadUserInfo() {
        RemoteHelper.httpInvoke(
                RemoteHelper.queryUserInfoApiUrl(App.phone,App.sessionId), null,
                object : HttpTaskService.PostExecuteListener {
                    override fun postExecuteAction(event: EventObject?, result: HttpResult) {
                        if (result.isOk) {
                            try {
                                Log.i(TAG, result.responseMessage)
                                val resObj = AppHelper.parseJson(result.responseMessage)!!
                                var obj : JSONObject? = null
                                // If resData is missing or empty, obj stays null, so the code
                                // takes the error branch even when resStatus is 1.
                                if (resObj.has("resData") && resObj.getJSONArray("resData").length() > 0) {
                                    obj = resObj.getJSONArray("resData").getJSONObject(0)
                                }
                                if (resObj.getInt("resStatus") == 1 && obj != null) {
                                    findViewById<ClearEditText>(R.id.user_name).setText(obj.getString("vcusername"))
                                    findViewById<ClearEditText>(R.id.user_no).setText(obj.getString("vcuserno"))

                                    // Matches the server's kind string exactly against userKinds.
                                    // For example, a value equal to the third label selects
                                    // position 2.
                                    val selected = userKinds.indexOf(obj.getString("vcuserkind"))
                                    findViewById<Spinner>(R.id.classification_user).setSelection(selected)
                                } else {
                                    Toast.makeText(this@ModifyUserInfoActivity, String.format("Error:%s", resObj.getString("msg")), Toast.LENGTH_SHORT).show()
                                }
                            } catch (ex: Exception) {
                                // Catches any exception, including JSON errors and the non-null
                                // assertion on the parseJson result.
                                Toast.makeText(this@ModifyUserInfoActivity, String.format("Error:%s", ex.message), Toast.LENGTH_SHORT).show()
                            }

                        } else {
                            // When the call is not ok, its responseMessage is shown as the error
                            // text.
                            Toast.makeText(this@ModifyUserInfoActivity, String.format("Error:%s", result.responseMessage), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // Use the ViewPropertyAnimator APIs to fade the form out and the
        // progress spinner in (or the reverse).
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility changes at once for a snap change and is set again in onAnimationEnd, so the
        // end state is reapplied once the fade finishes.
        findViewById<ScrollView>(R.id.register_form).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<ScrollView>(R.id.register_form).animate()
                .setDuration(shortAnimTime.toLong()).alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ScrollView>(R.id.register_form).visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        // The progress bar mirrors the form: it is visible exactly when the form is gone.
        findViewById<ProgressBar>(R.id.modify_userInfo_progress).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.modify_userInfo_progress).animate().setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.modify_userInfo_progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Adds the items from menu_cancel, then defers to the base class for the return value.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        /**
         * Tag used when loadUserInfo logs the raw response.
         */
        private val TAG = "ModifyUserInfoActivity"
    }
}
