/*
 * Shows the main menu, whose six buttons each open a screen guarded by a permission code from 1001
 * to 1006. onResume enables each button only when App.user's permissions contain its code, and
 * re-checks this on every return. tryGotoActivity checks the same code again on click, and shows a
 * no-permission toast instead of starting the screen when there is no user or the code is absent.
 * The back key sends the app to the home screen.
 */
package com.taldetia.shishunlogistic

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.taldetia.core.App

class MainMenuActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)

        // A failed version lookup is only printed, so the label keeps its layout text instead of
        // crashing the menu.
        try {
            val versionTextView = findViewById<TextView>(R.id.text_version)
            val pi = packageManager.getPackageInfo(packageName, 0)
            versionTextView.text = getString(R.string.version_template, pi?.versionName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each code here must match the one checked for the same button in onResume, because one
        // gates the click and the other the enabled state.
        findViewById<Button>(R.id.action_zero_km_orders).setOnClickListener { tryGotoActivity("1001" ,Intent(this, ZeroKmOrdersActivity::class.java)) }
        findViewById<Button>(R.id.action_people_send_orders).setOnClickListener { tryGotoActivity("1002", Intent(this, PeopleSendOrdersActivity::class.java)) }
        findViewById<Button>(R.id.action_search_order).setOnClickListener { tryGotoActivity("1003", Intent(this, SearchOrdersActivity::class.java)) }
        findViewById<Button>(R.id.action_pdi_tracking).setOnClickListener { tryGotoActivity("1004", Intent(this, PdiTrackingActivity::class.java)) }
        findViewById<Button>(R.id.action_order_rating).setOnClickListener { tryGotoActivity("1005", Intent(this, OrderRatingActivity::class.java)) }
        findViewById<Button>(R.id.action_setting_center).setOnClickListener { tryGotoActivity("1006", Intent(this, SettingCenterActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()

        // With no user, button states are left as the layout defines them, and tryGotoActivity
        // still refuses every click.
        App.user?.let {
            findViewById<Button>(R.id.action_zero_km_orders).isEnabled = it.permissions.contains("1001")
            findViewById<Button>(R.id.action_people_send_orders).isEnabled = it.permissions.contains("1002")
            findViewById<Button>(R.id.action_search_order).isEnabled = it.permissions.contains("1003")
            findViewById<Button>(R.id.action_pdi_tracking).isEnabled = it.permissions.contains("1004")
            findViewById<Button>(R.id.action_order_rating).isEnabled = it.permissions.contains("1005")
            findViewById<Button>(R.id.action_setting_center).isEnabled = it.permissions.contains("1006")
        }
    }

    /**
     * An empty permission skips all checks and always starts the intent; "1003" with permissions
     * lacking "1003" only toasts and returns.
     */
    private fun tryGotoActivity(permission: String, intent: Intent) {
        if (permission.isNotEmpty()) {
            val user = App.user
            if (user == null) {
                Toast.makeText(this, R.string.msg_no_permission, Toast.LENGTH_SHORT).show()
                return
            } else {
                if (!user.permissions.contains(permission)) {
                    Toast.makeText(this, R.string.msg_no_permission, Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        startActivity(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back key sends the app to the home screen instead of leaving this menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            // Returning true consumes the key, so the default back handling does not run.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
