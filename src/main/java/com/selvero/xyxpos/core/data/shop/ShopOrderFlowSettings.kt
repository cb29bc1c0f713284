/*
 * Order-flow options whose defaults turn auto table clearing off, set the delay to zero and
 * include member balance.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopOrderFlowSettings(
    val autoTableClearEnabled: Boolean = false,
    val autoTableClearDelayMinutes: Int = 0,
    val includeMemberBalanceInHandover: Boolean = true
)
