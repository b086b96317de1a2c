/*
 * Holds an HTTP status and message; isOk is true only for 200, 201 and 202.
 */
package com.taldetia.models

class HttpResult(var statusCode: Int = 0, var responseMessage: String? = null) {
    var exceptionType: String? = null
    val isOk: Boolean
        get() {
            return when (statusCode) {
                200, 201, 202 -> true
                else -> false
            }
        }
}
