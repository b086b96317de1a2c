/*
 * Order states, declared in the order New, OnTheWay, Arrived.
 */
package com.taldetia.models

enum class OrderStatus {
    New,
    OnTheWay,
    Arrived
}
