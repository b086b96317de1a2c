/*
 * Fixed set of three feedback kinds: LeaveNanChang, OnTheWay, Reach.
 */
package com.taldetia.models

enum class FeedbackType {
    LeaveNanChang,
    OnTheWay,
    Reach
}
