/*
 * Holds an order's optional member id and whether a member payment was made.
 */
package com.selvero.xyxpos.pos.orderlist

internal data class StoreOrderMemberPresentation(
    val memberId: Long?,
    val hasMemberPayment: Boolean
)
