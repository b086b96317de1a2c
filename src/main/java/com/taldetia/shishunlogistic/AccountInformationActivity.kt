/*
 * Shows the signed-in account as a two-column list of labels and values. onCreate builds the
 * layout, attaches a status text view as the list's empty view, then calls reLoad. reLoad posts to
 * a URL built from App.phone and App.sessionId. Any failure is written into that status view. On
 * success it fills a LoginUser from the first element of "resData" and binds five rows through a
 * SimpleAdapter.
 */
package com.taldetia.shishunlogistic

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.taldetia.core.App
import com.taldetia.core.RemoteHelper
import com.taldetia.models.LoginUser

class AccountInformationActivity : BaseActivity() {

    /**
     * Log tag under which the raw response body is written.
     */
    private val tag = "AccountInformationA_"

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private lateinit var listView: ListView
    private lateinit var txtEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_information)

        // Built in code rather than the layout, and it must exist before reLoad runs because every
        // outcome writes to it.
        txtEmpty = TextView(this)
        txtEmpty.text = getString(R.string.searching)

        // The empty-state text view is attached to the root content view
        (this.window.decorView as ViewGroup).getChildAt(0).let {
            (it as ViewGroup).addView(txtEmpty)
        }

        listView = findViewById<ListView>(R.id.view_account_information)

        // While the list has no adapter or no rows, ListView shows txtEmpty in its place, so the
        // searching and error texts appear there.
        listView.emptyView = txtEmpty

        reLoad()
    }

    private fun reLoad() {
        // Reset on every call so an earlier error message is replaced while the new request is
        // pending.
        txtEmpty.text = getString(R.string.searching)
        val url = RemoteHelper.queryUserInfoApiUrl(App.phone, App.sessionId)
        // Connect and read timeouts are each 10 * 1000 = 10000 ms.
        Fuel.post(url)
                .timeout(10 * 1000)
                .timeoutRead(10 * 1000)
                .responseJson { _, _, result ->

                    result.failure {
                        txtEmpty.text = "Error:%s".format(it.message)
                        // The error is also handed to the base class handler after the message is
                        // shown.
                        onNetworkError(it)
                    }

                    result.success {
                        try {
                            Log.i(tag, it.content)
                            val obj = it.obj()
                            // Any status other than 1 counts as a failure: the server's "msg" is
                            // shown and no adapter is bound.
                            if (obj.getInt("resStatus") != 1) {
                                txtEmpty.text = "Error: " + obj.getString("msg")
                                return@success
                            }

                            val user = LoginUser()
                            (obj.getJSONArray("resData")).let {
                                // The phone comes from App.phone before the JSON is loaded, and
                                // only element 0 of resData is read. A missing array or an empty
                                // one throws and lands in the catch below.
                                user.phone = App.phone
                                if (it != null) {
                                    it.getJSONObject(0).let {
                                        if (it != null) {
                                            user.loadFromJson(it)
                                        }
                                    }
                                }
                            }

                            // The "name" and "value" keys must match the from-array given to the
                            // adapter, which maps them onto label_name and label_value.
                            val data = listOf(
                                    mapOf(
                                            "name" to getString(R.string.view_cell_phone),
                                            "value" to user.phone),
                                    mapOf(
                                            "name" to getString(R.string.view_user_name),
                                            "value" to user.userName),
                                    mapOf(
                                            "name" to getString(R.string.view_classification),
                                            "value" to user.kindName),
                                    mapOf(
                                            "name" to getString(R.string.view_user_no),
                                            "value" to user.userNo),
                                    mapOf(
                                            "name" to getString(R.string.view_user_audit),
                                            "value" to getString(if (user.isAudit) R.string.yes else R.string.no)
                                    )
                            )

                            val adapter = SimpleAdapter(this@AccountInformationActivity,
                                    data,
                                    R.layout.list_account_information,
                                    arrayOf("name", "value"),
                                    intArrayOf(R.id.label_name, R.id.label_value))
                            listView.adapter = adapter
                            // Once five rows are bound the list is non-empty and hides this view
                            // anyway.
                            txtEmpty.text = null
                        } catch (e: Exception) {
                            // Parse errors end up here. Any adapter bound by an earlier load stays
                            // in place.
                            txtEmpty.text = "Error: " + e.message
                        }
                    }

                }

    }
}
