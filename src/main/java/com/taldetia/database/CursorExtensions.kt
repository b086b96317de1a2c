/*
 * Adds column-name overloads of the Cursor getters; each one looks up the index with
 * getColumnIndex and passes it to the index-based getter of the same name.
 */
package com.taldetia.database

import android.database.Cursor

/**
 * Turns a SQL NULL into an empty string, while getStringNullable returns null.
 */
fun Cursor.getString(name: String): String {
    return this.getString(this.getColumnIndex(name)) ?: ""
}

fun Cursor.getStringNullable(name: String): String? {
    return this.getString(this.getColumnIndex(name))
}

fun Cursor.getInt(name: String): Int {
    return this.getInt(this.getColumnIndex(name))
}

fun Cursor.getDouble(name: String): Double {
    return this.getDouble(this.getColumnIndex(name))
}

fun Cursor.getLong(name: String): Long {
    return this.getLong(this.getColumnIndex(name))
}

fun Cursor.getFloat(name: String): Float {
    return this.getFloat(this.getColumnIndex(name))
}

fun Cursor.isNull(name: String): Boolean {
    return this.isNull(this.getColumnIndex(name))
}
