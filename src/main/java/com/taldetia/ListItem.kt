/*
 * Pairs a key with display text, and toString returns only that text.
 */
package com.taldetia

class ListItem(val key: Any, val value: String) {
    override fun toString(): String {
        return value
    }
}
