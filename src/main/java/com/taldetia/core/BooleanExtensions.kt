package com.taldetia.core

fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}
