package com.taldetia.shishunlogistic

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.taldetia.core.App
import com.taldetia.core.AppHelper
import com.taldetia.core.Config
import com.taldetia.core.RemoteHelper
import org.json.JSONException

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.button_login).setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val phoneText = findViewById<EditText>(R.id.edit_phone)
        val passwordText = findViewById<EditText>(R.id.edit_password)
        val phone = phoneText.text.toString()
        val password = passwordText.text.toString()

        // Every empty field gets its error; the last one takes the focus.
        var focusView: EditText? = null
        if (phone.isEmpty()) {
            phoneText.error = getString(R.string.error_field_required)
            focusView = phoneText
        }
        if (password.isEmpty()) {
            passwordText.error = getString(R.string.error_field_required)
            focusView = passwordText
        }
        if (focusView != null) {
            focusView.requestFocus()
            return
        }

        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        val url = RemoteHelper.loginParmsApiUrl(phone, AppHelper.base64Encode(password), versionName)
        RemoteHelper.httpInvoke(url, null) { _, result ->
            try {
                if (result.isOk) {
                    val json = AppHelper.parseJson(result.responseMessage)!!
                    if (json.getInt("resStatus") == 1) {
                        val jsonUser = json.getJSONArray("resData").getJSONObject(0)
                        App.user?.loadFromJson(jsonUser)
                        App.user?.phone = phone
                        Config.orderMaxSize = jsonUser.getInt("ordernum")
                        App.saveLoginUser()

                        startActivity(Intent(this, MainMenuActivity::class.java))
                        finish()
                    } else {
                        Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, result.responseMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (ex: JSONException) {
                Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
