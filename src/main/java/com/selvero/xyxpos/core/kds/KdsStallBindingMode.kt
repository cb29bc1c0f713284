/*
 * Maps binding modes to and from their stored strings.
 */
package com.selvero.xyxpos.core.kds

enum class KdsStallBindingMode(val storageValue: String) {
    ALL("all"),
    PARTIAL("partial");

    companion object {
        fun fromStorageValue(value: String?): KdsStallBindingMode {
            // Case is ignored; null or unknown values fall back to ALL.
            return entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) } ?: ALL
        }
    }
}
