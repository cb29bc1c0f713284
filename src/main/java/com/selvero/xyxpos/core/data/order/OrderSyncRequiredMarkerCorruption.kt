/*
 * Holds a marker entry's key and raw text, with an order id that may be null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncRequiredMarkerCorruption(
    val key: String,
    val orderId: Long?,
    val rawValue: String,
)
