/*
 * Opens the database named by Name through SQLiteOpenHelper. On first creation it runs the
 * DbOptions table script and then the OrderInfo table script.
 */
package com.taldetia.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.taldetia.models.OrderInfo

open class DbHelper(context: Context, version: Int = 1) : SQLiteOpenHelper(context, Name, null, version) {

    companion object {
        const val Name: String = "ShiShunDatabase"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(DbOptions.createTableScript)
            db.execSQL(OrderInfo.createTableScript)
        }
    }

    /**
     * Raising version calls this hook, which leaves existing tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
