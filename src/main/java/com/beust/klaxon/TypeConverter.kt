/*
 * Two-way conversion between values of T and JSON, with optional field context when decoding.
 */
package com.beust.klaxon

import java.lang.reflect.Field

interface TypeConverter<T> {
    fun toJson(obj: T): String
    fun fromJson(field: Field?, value: JsonValue): T?
}
