/*
 * Flat row pairing an order with display text for its desk, member and staff.
 */
package com.selvero.xyxpos.core.data.order

data class OrderDeskSearchSummary(
    val orderId: Long,
    val deskId: Long?,
    val deskName: String,
    val memberId: Long?,
    val memberText: String,
    val serviceStaffText: String,
)
