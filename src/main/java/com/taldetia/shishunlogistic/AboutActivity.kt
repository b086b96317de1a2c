package com.taldetia.shishunlogistic

import android.os.Bundle
import android.widget.TextView

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val pi = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.text_version).text = getString(R.string.version_template, pi.versionName)
    }
}
