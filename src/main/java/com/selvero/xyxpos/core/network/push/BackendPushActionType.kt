package com.selvero.xyxpos.core.network.push

/**
 * The action field of a backend push message.
 */
enum class BackendPushActionType {
    ADD,
    UPDATE,
    DELETE,
    REFRESH,
    CANCEL,
    SETTLE,
    PASS,
    REFUSE;

    companion object {
        /** Case-insensitive; null for a missing or unknown value. */
        fun fromValue(value: String?): BackendPushActionType? =
            value?.trim()?.let { text -> entries.firstOrNull { it.name.equals(text, ignoreCase = true) } }
    }
}
