package com.taldetia.core

import com.taldetia.shishunlogistic.R

/**
 * Server addresses come from the api_url and api_url_backup resources; the backup is taken once a
 * connection test times out.
 */
object Config {
    var apiUrl: String = App.current.getString(R.string.api_url)
    var appServerUrlExchanged = false
    var orderMaxSize = 50

    fun exchangeAppServerUrl() {
        apiUrl = App.current.getString(R.string.api_url_backup)
        appServerUrlExchanged = true
    }
}
