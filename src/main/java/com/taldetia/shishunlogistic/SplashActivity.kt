package com.taldetia.shishunlogistic

import android.os.Bundle

/**
 * Launcher. BaseActivity.onCreate runs the start: network check, session check or login, then the
 * main menu or a push target.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }
}
