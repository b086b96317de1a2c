/*
 * Acts as a settings hub whose buttons each open one account-related screen, plus a logout action.
 * Logout asks for confirmation first, then calls App.logOut, opens LoginActivity and finishes this
 * screen.
 */
package com.taldetia.shishunlogistic

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button

import com.taldetia.core.App

class SettingCenterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_center)
        val btnUserProfile = findViewById<Button>(R.id.button_user_profile)
        btnUserProfile.setOnClickListener {
            startActivity(Intent(activity, AccountInformationActivity::class.java))
        }
        val btnModifyPersonalInfo = findViewById<Button>(R.id.button_modify_profile)
        btnModifyPersonalInfo.setOnClickListener {
            startActivity(Intent(activity, ModifyUserInfoActivity::class.java))
        }
        val btnModifyPassword = findViewById<Button>(R.id.button_modify_password)
        btnModifyPassword.setOnClickListener {
            startActivity(Intent(activity, ModifyPasswordActivity::class.java))
        }

        val btnAboutUs = findViewById<Button>(R.id.button_about_us)
        btnAboutUs.setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }

        val btnLogout = findViewById<Button>(R.id.button_logout)
        btnLogout.setOnClickListener {
            // Yes is placed on the neutral button and No on the positive one. No has an empty
            // handler, so it only closes the dialog.
            AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.label_operation))
                    .setMessage(getString(R.string.msg_logout))
                    .setNeutralButton(getString(R.string.yes)) { _, _ ->
                        App.logOut()
                        // The login screen is started before this activity finishes, so the app
                        // moves straight to it after logout.
                        val intent = Intent(activity, LoginActivity::class.java)
                        startActivity(intent)
                        activity.finish()
                    }
                    .setPositiveButton(getString(R.string.no), { _, _ ->
                    })
                    .create().show()
        }
    }

    /**
     * Shows the same cancel menu as the scan result screen; no item handler is defined in this
     * class.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
