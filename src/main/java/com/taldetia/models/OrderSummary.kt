/*
 * Minimal order reference that pairs an integer id with an optional order number.
 */
package com.taldetia.models

class OrderSummary {
    var id = 0
    var orderNumber: String? = null
}
