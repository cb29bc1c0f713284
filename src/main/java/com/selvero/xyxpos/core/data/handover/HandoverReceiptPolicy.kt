package com.selvero.xyxpos.core.data.handover

object HandoverReceiptPolicy {
    /** Returns the value as an id only when its text parses to a positive Long. */
    fun persistedId(value: Any?): Long? = value?.toString()?.toLongOrNull()?.takeIf { it > 0 }
    /**
     * Needs both success and a positive id; null, "0", "-3" or "abc" fail.
     */
    fun canComplete(success: Boolean, value: Any?): Boolean = success && persistedId(value) != null
}
