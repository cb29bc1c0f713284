package com.selvero.xyxpos.core.network.push

/**
 * The type field of a backend push message.
 */
enum class BackendPushMessageType {
    DATA,
    ORDER,
    PAYMENT,
    PROCESS,
    BATCH;

    companion object {
        /** Case-insensitive; null for a missing or unknown value. */
        fun fromValue(value: String?): BackendPushMessageType? =
            value?.trim()?.let { text -> entries.firstOrNull { it.name.equals(text, ignoreCase = true) } }
    }
}
