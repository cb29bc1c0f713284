/*
 * Maps stored user-state codes to enum values, trimming the input and returning null for unknown
 * or null codes.
 */
package com.selvero.xyxpos.core.data.staff

enum class UserState(val value: String) {
    NORMAL("0"),
    LOCK("9");

    companion object {
        fun fromValue(value: String?): UserState? {
            val normalizedValue = value?.trim()
            return entries.firstOrNull { it.value == normalizedValue }
        }
    }
}
