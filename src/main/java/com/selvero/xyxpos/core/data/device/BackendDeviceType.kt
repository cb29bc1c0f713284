/*
 * Maps device type strings from the backend to enum entries. fromValue trims and upper-cases input
 * with Locale.ROOT, and returns null for null or unknown text.
 */
package com.selvero.xyxpos.core.data.device

import java.util.Locale

enum class BackendDeviceType(val value: String) {
    SERVER("SERVER"),
    CASHIER("CASHIER"),
    KDS("KDS"),
    AD("AD"),
    SELF_SERVICE("SELF_SERVICE"),
    DINING_QUEUE("DINING_QUEUE");

    companion object {
        fun fromValue(value: String?): BackendDeviceType? {
            return entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }
        }
    }
}
