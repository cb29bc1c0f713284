/*
 * Lists the aggregate payment states, each carrying its own name as value.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderAggregatePaymentStatus(val value: String) {
    UNPAID("UNPAID"),
    PARTIALLY_PAID("PARTIALLY_PAID"),
    PAID("PAID"),
    REFUNDED("REFUNDED")
}
