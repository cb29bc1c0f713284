/*
 * Records who settled an order, from which source, and whether it was settled automatically.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSettlementIdentity(
    val settleUserId: Long?,
    val settleSource: String,
    val autoSettle: Boolean,
    val settleUserName: String? = null
)
