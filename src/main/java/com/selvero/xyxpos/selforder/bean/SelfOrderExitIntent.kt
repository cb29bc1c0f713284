/*
 * Carries the shop scope, order id and reason for leaving self-ordering.
 */
package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class SelfOrderExitIntent(
    val shopToken: ShopDataScopeToken,
    val orderId: Long,
    val reason: String,
)
