/*
 * Refund applies to settled orders, and cancel applies otherwise.
 */
package com.selvero.xyxpos.pos.orderlist

enum class StoreOrderOperationType {
    REFUND,
    CANCEL
}
