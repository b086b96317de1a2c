/*
 * Stores name/value string pairs in the Options table, opening a database through DbHelper on
 * every call and closing it with use when the call ends. Reads return null for names with no row.
 * Writes first select by name, then update the existing row or insert a new one. createTableScript
 * holds the table definition, and that definition is what lets each name have only one row.
 */
package com.taldetia.database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils

object DbOptions {
    private const val TABLE_NAME = "Options"

    /**
     * Returns the value from the first matching row, or null when there is no row; a stored null
     * value also reads as null, so the two cases look the same to the caller.
     */
    fun getValue(context: Context, name: String): String? {
        return DbHelper(context).readableDatabase.use {
            it.rawQuery("Select value from $TABLE_NAME where name=?", arrayOf(name)).use {
                if (it.moveToNext()) {
                    return it.getString(0)
                } else {
                    return null
                }
            }
        }
    }

    fun getValues(context: Context, keys: Array<String>): Map<String, String?> {
        // Each key is escaped and quoted by sqlEscapeString before it is joined into the IN list,
        // so keys are not passed as bound arguments here.
        return DbHelper(context).readableDatabase.use { db ->
            // sqlEscapeString already wraps each key in quotes
            db.rawQuery("Select * from $TABLE_NAME where name in (${keys.joinToString(",") { DatabaseUtils.sqlEscapeString(it) }})", null).use {
                val values = mutableMapOf<String, String?>()
                while (it.moveToNext()) {
                    values[it.getString("name")] = it.getStringNullable("value")
                }
                // Every requested key ends up in the result: with keys ["a","b"] and only "a"
                // stored, the result is {a=<stored value>, b=null}.
                for (name in keys) {
                    if (name !in values) {
                        values[name] = null
                    }
                }
                return values.toMap()
            }
        }
    }

    /**
     * Works as an upsert: if a row exists only its value column is updated, otherwise a new row is
     * inserted; a null value is stored as SQL NULL.
     */
    fun setValue(context: Context, name: String, value: String?) {
        DbHelper(context).writableDatabase.use { db ->
            db.rawQuery("Select value from $TABLE_NAME where name=?", arrayOf(name)).use {
                if (it.moveToNext()) {
                    val values = ContentValues()
                    values.put("value", value)
                    db.update(TABLE_NAME, values, "name=?", arrayOf(name))
                } else {
                    val values = ContentValues()
                    values.put("name", name)
                    values.put("value", value)
                    db.insert(TABLE_NAME, null, values)
                }
                it.close()
            }
        }
    }

    /**
     * Runs the same select-then-update-or-insert as setValue once for each entry; non-null values
     * are stored through toString(), so 3 becomes "3" and true becomes "true".
     */
    fun setValues(context: Context, items: Map<String, Any?>) {
        DbHelper(context).writableDatabase.use { db ->
            for (value in items) {
                db.rawQuery("Select value from $TABLE_NAME where name=?", arrayOf(value.key)).use {
                    if (it.moveToNext()) {
                        val values = ContentValues()
                        values.put("value", value.value?.toString())
                        db.update(TABLE_NAME, values, "name=?", arrayOf(value.key))
                    } else {
                        val values = ContentValues()
                        values.put("name", value.key)
                        values.put("value", value.value?.toString())
                        db.insert(TABLE_NAME, null, values)
                    }
                    it.close()
                }
            }
        }
    }

    fun remove(context: Context, name: String) {
        DbHelper(context).writableDatabase.use { db ->
            db.delete(TABLE_NAME, "name=?", arrayOf(name))
        }
    }

    /**
     * Deletes every row whose name is in keys, using the same escaped IN list as getValues.
     */
    fun remove(context: Context, keys: Array<String>) {
        DbHelper(context).writableDatabase.use { db ->
            db.delete(TABLE_NAME, "name in (${keys.joinToString(",") { DatabaseUtils.sqlEscapeString(it) }})", null)
        }
    }

    /**
     * name is the primary key, so each name has at most one row, which the select-then-update
     * logic in setValue and setValues relies on.
     */
    val createTableScript = """Create Table $TABLE_NAME(
        | name varchar(50) not null primary key,
        | value varchar(100))""".trimMargin()
}
