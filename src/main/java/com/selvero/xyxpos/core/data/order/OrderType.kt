/*
 * Parses API order-type strings and maps each type to an order method and a dining type.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderType(val apiValue: String) {
    DINE_IN("DINE_IN"),
    TAKE_OUT("TAKE_OUT"),
    NO_TABLE_IN("NO_TABLE_IN");

    companion object {
        fun fromValue(value: String?): OrderType? {
            // Matching is exact-case after trimming: " TAKE_OUT " gives TAKE_OUT, while "take_out"
            // or a blank value gives null.
            val normalized = value?.trim().orEmpty()
            if (normalized.isEmpty()) return null
            return entries.firstOrNull { it.apiValue == normalized }
        }
    }
}

fun OrderType.toOrderMethod(): OrderMethod = when (this) {
    OrderType.DINE_IN -> OrderMethod.DINE_IN
    // Take-out maps to the same order method as no-table-in.
    OrderType.TAKE_OUT -> OrderMethod.NO_TABLE_IN
    OrderType.NO_TABLE_IN -> OrderMethod.NO_TABLE_IN
}

fun OrderType.toDiningType(): DiningType = when (this) {
    OrderType.TAKE_OUT -> DiningType.TAKE_OUT
    // No-table-in orders count as dine-in for dining type.
    OrderType.DINE_IN, OrderType.NO_TABLE_IN -> DiningType.DINE_IN
}
