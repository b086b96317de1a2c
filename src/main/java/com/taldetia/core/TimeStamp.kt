package com.taldetia.core

/**
 * Sent as ?timestamp= so that no answer is served from a cache.
 */
object TimeStamp {
    private var last = 0L

    /**
     * The current time in milliseconds, or one more than the last value when that is not later.
     */
    val next: Long
        @Synchronized get() {
            last = maxOf(last + 1, System.currentTimeMillis())
            return last
        }
}
