/*
 * Mutable holder of scan fields with no logic; the id and coordinates default to zero, every other
 * property to null.
 */
package com.taldetia.models

class ScanOrderArgs {

    var id: Int = 0
    var phone: String? = null

    var sessionId: String? = null

    var updateTime: String? = null
    var updateUser: String? = null

    var orderNumber: String? = null

    var latitude: Double = 0.0                          // 工作时的当前纬度
    var longitude: Double = 0.0                          // 工作时的当前经度

    var type: FeedbackType? = null
}
