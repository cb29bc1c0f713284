/*
 * Builds the number shown for a pickup order or call. It uses the first non-blank desk name, take
 * number or order serial, or else a positive order id, and then adds any split suffix.
 */
package com.selvero.xyxpos.core.pickup

val PickupOrder.callNumber: String
    get() = callNumber(deskName, takeNo, orderSn, orderId)

val PickupCall.callNumber: String
    get() = callNumber(deskName, takeNo, orderSn, orderId)

val PickupOrder.displayNumber: String
    get() = displayNumber(callNumber, splitSequence)

val PickupCall.displayNumber: String
    get() = displayNumber(callNumber, splitSequence)

/**
 * Each value is trimmed before the blank test, so text that is only spaces falls through. If all
 * are blank and orderId is zero or less, the result is empty.
 */
private fun callNumber(
    deskName: String,
    takeNo: String,
    orderSn: String,
    orderId: Long,
): String = deskName.trim()
    .ifBlank { takeNo.trim() }
    .ifBlank { orderSn.trim() }
    .ifBlank {
        if (orderId > 0) {
            orderId.toString()
        } else {
            ""
        }
    }

/**
 * For example, "A12" with splitSequence 2 gives "A12 NO.2", while zero or less leaves it
 * unchanged.
 */
private fun displayNumber(number: String, splitSequence: Int): String =
    if (splitSequence > 0) {
        "$number NO.$splitSequence"
    } else {
        number
    }
