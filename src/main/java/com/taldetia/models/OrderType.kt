/*
 * Two order types; OrderInfo uses ZeroKm when no type is given.
 */
package com.taldetia.models

enum class OrderType {
    ZeroKm,
    Manual
}
